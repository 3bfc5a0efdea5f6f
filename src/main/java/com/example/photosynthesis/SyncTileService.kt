/*
 * Quick Settings tile that toggles automatic sync on tap and redraws itself, showing active for on
 * and a WidgetState text as its subtitle.
 */
package com.example.photosynthesis

import android.graphics.drawable.Icon
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

class SyncTileService : TileService() {
    override fun onStartListening() {
        super.onStartListening()
        updateTile()
    }

    override fun onClick() {
        super.onClick()
        WidgetState.toggleAuto(this)
        updateTile()
    }

    private fun updateTile() {
        // qsTile is null while the tile is not bound, so nothing is drawn then.
        val tile = qsTile ?: return
        tile.label = "PHOSYS"
        tile.icon = Icon.createWithResource(this, R.drawable.ic_tile_p)
        tile.state = if (AppSettings(this).autoSync) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        tile.subtitle = WidgetState.shortState(this)
        tile.updateTile()
    }
}
