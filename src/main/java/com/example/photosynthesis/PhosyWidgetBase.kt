package com.example.photosynthesis

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.os.Bundle

/**
 * Gemeinsame Basis der beiden Widgets; das Zeichnen übernimmt [WidgetState.refresh], das
 * beide Größen auf einmal neu zeichnet.
 */
open class PhosyWidgetBase : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        WidgetState.refresh(context, force = true)
    }

    override fun onAppWidgetOptionsChanged(
        context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle
    ) {
        WidgetState.refresh(context, force = true)
    }
}
