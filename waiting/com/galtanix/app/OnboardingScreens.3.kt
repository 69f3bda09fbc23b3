/*
 * Compose onboarding pieces: a progress row for the interview and a card of numbered welcome
 * benefits. In the progress row, the back button, the answer bars and the next button each take
 * their own flag, so a caller can dim each one separately. The answer bars follow the answered
 * list entry by entry. The benefits card passes each row a number string, and each row turns that
 * number into its accent colour and its badge.
 */
package com.galtanix.app

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Back button, one progress bar per interview answer, and next button.
@Composable
private fun InterviewProgress(
    answered: List<Boolean>,
    enabled: Boolean,
    nextEnabled: Boolean,
    onBack: () -> Unit,
    onNext: () -> Unit,
) {
    // The two 40dp buttons keep a fixed size, and the bar row in the middle takes all the width
    // left over through its weight.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The same enabled flag controls the press handler and the glyph colour, so the chevron
        // looks dimmed exactly when the button cannot be pressed.
        Box(
            Modifier
                .size(40.dp)
                .pressable(enabled, onBack)
                .semantics { backSemantics() },
            contentAlignment = Alignment.Center,
        ) { IconGlyph("chevron.left", 22.dp, if (enabled) T.blue else T.muted) }

        // The semantics are built from the whole answered list on this row, not on each bar, so
        // progress is described once for the group.
        Row(
            Modifier
                .weight(1f)
                .semantics { progressSemantics(answered) },
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Every answer gets an equal share of the width, so three answers give three bars of a
            // third each. The colour animates when an answer flips. The index in the label keeps
            // each animation apart. An empty list draws no bars, but the middle space stays.
            answered.forEachIndexed { index, complete ->
                val color by animateColorAsState(if (complete) T.blue else T.line, UiMotion.spec(320), label = "answer progress $index")
                Box(
                    Modifier
                        .weight(1f)
                        .height(4.dp)
                        .clip(CircleShape)
                        .background(color),
                )
            }
        }
        // The next button follows nextEnabled, not enabled, so back can be pressable while next is
        // not. When disabled, its glyph takes a tint of the blue instead of the muted colour used
        // by back.
        Box(
            Modifier
                .size(40.dp)
                .pressable(nextEnabled, onNext)
                .semantics { nextSemantics() },
            contentAlignment = Alignment.Center,
        ) { IconGlyph("chevron.right", 22.dp, if (nextEnabled) T.blue else T.tint(T.blue, 35)) }
    }
}

@Composable
private fun WelcomeBenefits() {
    // This check only chooses between the dark and light gradient below.
    val darkMode = LocalAppearance.current == AppAppearance.Dark
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .border(1.dp, T.line, RoundedCornerShape(18.dp))
            .semantics(mergeDescendants = true) {
                // Merging the descendants makes this text the one that is read aloud instead of
                // the row texts. It is written apart from the four rows below, so it must be
                // edited along with them.
                contentDescription = "Benefits: Risk checking starts free. More scans when you need them. Status follows every step. Saved results when you come back."
            }
            .background(
                if (darkMode) Brush.linearGradient(listOf(Color(0xFF120718), Color(0xFF1A1029), Color(0xFF0C1017)))
                else Brush.linearGradient(listOf(Color(0xFFEFF3FF), Color(0xFFF8F2FF))),
            )
            .padding(16.dp),
    ) {
        // Numbers go in as strings, from "1" to "4". With three accents, "4" reuses the accent of
        // "1".
        WelcomeBenefit("Risk checking starts free", "A normal scan can make the first App decision.", "1")
        WelcomeBenefit("More scans when you need them", "Account setup is required before payment.", "2")
        WelcomeBenefit("Status follows every step", "Created, verification, and approval stay separate.", "3")
        WelcomeBenefit("Saved results when you come back", "Security challenge uses Google Sign-In.", "4")
    }
}

@Composable
private fun WelcomeBenefit(
    title: String,
    detail: String,
    number: String,
) {
    val appearance = LocalAppearance.current
    Row(Modifier.fillMaxWidth().padding(vertical = 7.dp), horizontalArrangement = Arrangement.spacedBy(11.dp), verticalAlignment = Alignment.CenterVertically) {
        val accents = if (appearance.darkMode) listOf(T.blue, T.cyan, T.mint) else listOf(T.onyx, T.blue, T.riskYellow)
        // The number is 1-based and picks its accent: "2" gives the second entry, and "4" starts
        // over at the first. A non-numeric number falls back to the first accent.
        val accent = accents[((number.toIntOrNull() ?: 1) - 1) % accents.size]
        Box(
            Modifier
                .size(22.dp)
                .clip(CircleShape)
                .background(if (appearance.darkMode) T.tint(accent, 31) else Color.Black.copy(alpha = 0.045f)),
            contentAlignment = Alignment.Center,
        ) { Text(number, fontSize = 10.sp, fontWeight = FontWeight.Black, color = accent) }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
            // The title has no overflow setting, so a long title is cut at one line. The detail
            // gets up to two lines and ends with an ellipsis.
            Text(title, fontSize = 12.sp, fontWeight = FontWeight.Black, color = T.ink, maxLines = 1)
            Text(detail, fontSize = 9.5.sp, fontWeight = FontWeight.SemiBold, color = T.secondary, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        // The check mark is drawn on every row, whatever its inputs.
        Text("✓", fontSize = 14.sp, fontWeight = FontWeight.Black, color = T.green)
    }
}
