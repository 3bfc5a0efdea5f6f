package com.example.photosynthesis

/** Un média feuilletable : fichier du téléphone ou du NAS. */
class ViewerItem(
    val name: String,
    val isVideo: Boolean,
    val phone: MediaItem?,
    val nas: Pair<String, String>?,
)
