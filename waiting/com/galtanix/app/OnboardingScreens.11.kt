package com.galtanix.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject

// Body of one option card: the duration and difficulty badges, title, motivation, description,
// SMART goal rows and starter tasks.
@Composable
private fun ColumnScope.OptionContent(option: JSONObject, accent: Color) {
    // The duration badge is always drawn, while the difficulty badge only appears when that text
    // is non-blank.
    EstimateBadge(estimate(option.optJSONObject("duration_estimate_days")), accent)
    if (option.text("difficulty").isNotBlank()) EstimateBadge(option.text("difficulty"), accent)
    Text(option.text("title"), style = T.text(24, FontWeight.Bold))
    if (option.text("motivation").isNotBlank()) {
        // IntrinsicSize.Min gives the row a definite height taken from the quote text, so the 4dp
        // bar's fillMaxHeight stretches to exactly that height.
        Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min).iosSurface(T.tint(accent, 16), 12.dp, true).padding(12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            Box(Modifier.width(4.dp).fillMaxHeight().background(accent, CircleShape))
            Text(option.text("motivation"), style = T.text(16, FontWeight.SemiBold).copy(fontStyle = FontStyle.Italic))
        }
    }
    if (option.text("description").isNotBlank()) Text(option.text("description"), style = T.text(15), color = T.muted)
    option.optJSONObject("smart")?.let { smart ->
        HorizontalDivider(color = accent.copy(alpha = .15f))
        // Rows keep the fixed S, M, A, R, T order, and any key whose value is blank is skipped.
        listOf(Triple("S", "specific", "Конкретная"), Triple("M", "measurable", "Измеримая"), Triple("A", "achievable", "Достижимая"), Triple("R", "relevant", "Значимая"), Triple("T", "time_bound", "Во времени")).forEach { (short, key, label) ->
            val value = smart.text(key)
            if (value.isNotBlank()) Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // A yellow accent gets ink-coloured letters; every other accent gets white.
                Box(Modifier.size(26.dp).background(accent, CircleShape), contentAlignment = Alignment.Center) { Text(short, style = T.text(14, FontWeight.Bold), color = if (accent == T.yellow) T.ink else Color.White) }
                // The weight lets long values wrap inside the space left beside the 26dp circle.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) { Text(label.uppercase(), style = T.text(12, FontWeight.SemiBold), color = T.muted); Text(value, style = T.text(15, FontWeight.Medium)) }
            }
        }
    }
    (option.strings("starter_tasks").ifEmpty { option.strings("key_points") }).takeIf { it.isNotEmpty() }?.let { tasks ->
        HorizontalDivider(color = accent.copy(alpha = .15f))
        // This header appears only when starter_tasks, or key_points when starter_tasks is empty,
        // has items.
        Text("С ЧЕГО НАЧНЁМ", style = T.text(13, FontWeight.SemiBold), color = T.muted)
        tasks.forEach { task -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) { Text("•", color = accent); Text(task, modifier = Modifier.weight(1f), style = T.text(15)) } }
    }
}
