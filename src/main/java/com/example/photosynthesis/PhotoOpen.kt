package com.example.photosynthesis

/**
 * Pure decision logic for how a tapped thumbnail opens. Kept free of Android classes.
 */
object PhotoOpen {

    /** The item a tap opens, by IDENTITY (id + type), never by array position. */
    fun <T> find(items: List<T>, id: Long, isVideo: Boolean, idOf: (T) -> Long, videoOf: (T) -> Boolean): T? =
        items.firstOrNull { idOf(it) == id && videoOf(it) == isVideo }

    /** Where the full-screen media viewer sends you when it closes: back to the screen you came
     *  from. Opening a photo from Memories must return to Memories, not be stranded on Home. */
    fun screenAfterGallery(fromMemories: Boolean): String = if (fromMemories) "memories" else "home"
}
