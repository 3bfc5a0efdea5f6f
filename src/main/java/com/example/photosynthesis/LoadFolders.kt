/*
 * Returns the folder list from SyncEngine with no filtering or sorting.
 */
package com.example.photosynthesis

import android.content.Context

internal fun loadFolders(context: Context): List<String> = SyncEngine.listFolders(context)
