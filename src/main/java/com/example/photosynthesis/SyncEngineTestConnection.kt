package com.example.photosynthesis

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Connection test in the form its callers use (wizard, NasLink.checkConnection); the body is
 *  [testConnectionCheck], run off the main thread. */
suspend fun SyncEngine.testConnection(url: String, user: String, password: String, context: Context): TestResult =
    withContext(Dispatchers.IO) { testConnectionCheck(context, url, user, password) }
