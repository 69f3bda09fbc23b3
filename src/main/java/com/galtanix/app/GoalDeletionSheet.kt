/*
 * Shows a full-height modal bottom sheet asking the user to confirm deleting a goal, with the
 * goal's title in the heading and a note that other goals are kept. The sheet holds no state of
 * its own: the caller controls whether it is shown and reacts through onDismiss and onDelete.
 */
package com.galtanix.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun GoalDeletionSheet(goal: Goal, onDismiss: () -> Unit, onDelete: () -> Unit) {
    // skipPartiallyExpanded opens the sheet straight to full height; swiping it away or tapping
    // outside calls onDismiss, the same path as the keep button.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp), containerColor = T.bg) {
        Column(Modifier.fillMaxWidth(), Arrangement.Top, Alignment.Start) {
            // weight(1f, false) lets this text block shrink and scroll when space runs short, so
            // the buttons below stay on screen.
            Column(Modifier.weight(1f, false).verticalScroll(rememberScrollState()).padding(24.dp), Arrangement.spacedBy(20.dp)) {
                Text("Удалить «${goal.title}»?", style = T.text(25, FontWeight.Bold))
                Text("План и задачи этой цели закроются. Остальные цели останутся на месте.", color = T.muted, style = T.text(16))
            }
            Column(Modifier.padding(24.dp), Arrangement.spacedBy(8.dp)) {
                Primary("Не удалять", onClick = onDismiss)
                // Only calls onDelete; closing the sheet afterwards is left to the caller.
                TextButton(onClick = onDelete, modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp)) { Text("Удалить цель", color = T.red, fontWeight = FontWeight.SemiBold, fontSize = 16.sp) }
            }
        }
    }
}
