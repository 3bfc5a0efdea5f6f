package com.example.photosynthesis

import android.content.Context
import android.net.Uri

/**
 * **원본 재확보에 실패한 줄임본을 폐기한다**.
 *
 * [ReduceEngine.discard]에 그대로 위임한다.
 */
suspend fun downloadOriginalFailed(context: Context, reducedUri: String): List<Uri> =
    ReduceEngine.discard(context, listOf(Uri.parse(reducedUri)))
