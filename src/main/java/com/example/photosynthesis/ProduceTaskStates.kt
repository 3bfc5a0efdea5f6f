/*
 * Computes taskStatesText on the IO dispatcher and stores it as this produceState scope's value.
 */
package com.example.photosynthesis

import android.content.Context
import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ProduceStateScope<String>.produceTaskStates(context: Context) {
    value = withContext(Dispatchers.IO) { taskStatesText(context) }
}
