package com.galtanix.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

// Content of the confirmation sheet: the title, a scrolling message and the two actions.
@Composable
fun ColumnScope.InterviewConfirmationContent(
    title: String,
    message: String,
    primary: String,
    secondary: String,
    onPrimary: () -> Unit,
    onSecondary: () -> Unit
) {
    // Full width lets the centre alignment apply across the sheet, not just the text's own width.
    Text(
        title,
        style = T.text(23, FontWeight.Bold),
        modifier = Modifier.fillMaxWidth(),
        textAlign = TextAlign.Center
    )
    // The message is capped at 330 dp and scrolls inside that height, so a long message doesn't
    // push the two actions further down the sheet.
    Column(
        Modifier
            .heightIn(max = 330.dp)
            .verticalScroll(rememberScrollState())
    ) { InterviewBody(message, centered = true) }
    Primary(primary, onClick = onPrimary)
    // The secondary action is always enabled.
    InterviewTextAction(secondary, enabled = true, onClick = onSecondary)
}
