/*
 * A subclass of PhosyWidgetBase that adds no members of its own.
 */
package com.example.photosynthesis

class PhosyWidgetLarge : PhosyWidgetBase()
