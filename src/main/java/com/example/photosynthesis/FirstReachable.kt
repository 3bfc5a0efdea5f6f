/*
 * Checks TCP reachability of the base URL from the given settings.
 */
package com.example.photosynthesis

suspend fun firstReachable(nasSettings: AppSettings): Boolean = NasLink.tcpReachable(nasSettings.baseUrl)
