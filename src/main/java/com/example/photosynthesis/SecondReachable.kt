/*
 * Checks TCP reachability of the URL currently held in url2.
 */
package com.example.photosynthesis

import androidx.compose.runtime.MutableState

suspend fun secondReachable(url2: MutableState<String>): Boolean = NasLink.tcpReachable(url2.value)
