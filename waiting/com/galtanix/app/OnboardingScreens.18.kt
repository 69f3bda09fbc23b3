package com.galtanix.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

// Onboarding composables: the interview footer, a text action button and the help bottom sheet.
@Composable
private fun InterviewFooter(content: @Composable ColumnScope.() -> Unit) {
	Column(Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 14.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start, content = content)
}

@Composable
private fun InterviewTextAction(label: String, enabled: Boolean, onClick: () -> Unit, icon: String? = null) {
	// Modifiers apply in order, so pressable comes before padding and the 8dp padding stays inside
	// the pressable area. The 44dp minimum height keeps the target tall enough when the label is
	// short.
	Row(Modifier.fillMaxWidth().heightIn(min = 44.dp).pressable(enabled, onClick).padding(8.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
		// When disabled, the icon and label share the muted color.
		val color = if (enabled) T.blue else T.muted
		// The spacer is added only with an icon, so a label alone stays centered with no leading
		// gap.
		icon?.let { IconGlyph(it, 19.dp, color); Spacer(Modifier.width(8.dp)) }
		Text(label, color = color, style = T.text(16, FontWeight.SemiBold), textAlign = TextAlign.Center)
	}
}

@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
private fun HelpSheet(field: IntakeField, onDismiss: () -> Unit) {
	// Skipping the partially expanded state makes the sheet open straight to full height, with no
	// half-height stop in between.
	val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)
	// Only the top corners are rounded. onDismiss also goes to the content, so it can close the
	// sheet itself.
	ModalBottomSheet(onDismissRequest = onDismiss, sheetState = state, shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp), containerColor = T.bg) { HelpSheetContent(field, onDismiss) }
}
