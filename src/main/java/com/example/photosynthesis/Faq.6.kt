package com.example.photosynthesis

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
private fun DiagramInherit() {
    DiagramFrame {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Lines are listed from the top of the chain down, each indent one step deeper than
            // the line before; only the first is highlighted.
            InheritLine(indent = 0, title = "Дочерний компонент", note = "getEffectiveStyle() → effectiveStyle = 'Индентация 10 см'", strong = true)
            InheritLine(indent = 1, title = "Кнопка Б", note = "наследует: 'Индентация 10 см' (берёт у родителя)", strong = false)
            InheritLine(indent = 2, title = "Кнопка Г", note = "наследует: 'Индентация 10 см' (берёт у родителя)", strong = false)
            InheritLine(indent = 3, title = "Кнопка Д", note = "нет файла/привязки → берёт у родителя: 'Индентация 10 см'", strong = false)
        }
    }
}

@Composable
private fun InheritLine(indent: Int, title: String, note: String, strong: Boolean) {
    // Start padding grows by 20 dp per level, so indent 3 sits 60 dp in; the 4 dp top padding adds
    // to the column's 6 dp spacing.
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = (indent * 20).dp, top = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The top level gets no arrow, so its box starts flush at the left edge.
        if (indent > 0) Text("↳ ", style = MaterialTheme.typography.bodyMedium)
        // weight(1f) takes the width left after the padding and arrow, so every box ends at the
        // same right edge.
        Column(
            modifier = Modifier
                .weight(1f)
                // Highlighted lines use the primary container colour
                .background(
                    if (strong) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface,
                    RoundedCornerShape(8.dp)
                )
                .padding(8.dp)
        ) {
            Text(title, style = MaterialTheme.typography.labelLarge)
            Text(note, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
private fun DiagramPush() {
    DiagramFrame {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            DiagramBox("Редактор / Файл")
            Arrow()
            DiagramBox("fileChanges\n(список изменений)")
            Arrow()
            DiagramBox("applySceneChanges\n(ЕДИНСТВЕННЫЙ ПУШ)")
            Arrow()
            DiagramBox("GameEngine\n(обновляет отмеченные объекты)")
        }
    }
}

@Composable
private fun DiagramBox(text: String) {
    Box(
        modifier = Modifier
            .background(MaterialTheme.colorScheme.primary, RoundedCornerShape(8.dp))
            .padding(horizontal = 10.dp, vertical = 8.dp)
    ) {
        // Centring matters for labels containing "\n", which split into two centred lines.
        Text(
            text = text,
            color = MaterialTheme.colorScheme.onPrimary,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.labelLarge
        )
    }
}
