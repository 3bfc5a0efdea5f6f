/*
 * Subclasses the AndroidX FileProvider unchanged, giving it a distinct class name.
 */
package com.example.photosynthesis

import androidx.core.content.FileProvider

class UpdateFileProvider : FileProvider()
