package com.galtanix.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.json.JSONObject

// One pager page of the options page: a scrollable column holding a single tinted card
// for the option at this index, coloured by cycling through the accent colours.
@Composable
private fun PagerScope.optionsPagePage(
    options: List<JSONObject>,
    colors: List<Color>,
    index: Int
) {
    // index must lie in 0 until options.size, the count optionsPageCount reports, or this throws.
    val option = options[index]
    // Modulo cycles the accents when there are more options than colours: index 5 with 3 colours
    // uses colors[2]. An empty colours list makes this throw ArithmeticException.
    val accent = colors[index % colors.size]

    Column(
        modifier = Modifier.fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(vertical = 14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        SurfaceCard(
            backgroundColor = T.tint(accent, 8),
            cornerRadiusDp = 20.dp,
            paddingDp = 22.dp,
            spacingDp = 14.dp
        ) {
            optionsPageOptionCard(option, accent)
        }
    }
}

// Page count for the options pager.
private fun optionsPageCount(options: List<JSONObject>): Int {
    // One page per option, so every page index maps to exactly one option.
    return options.size
}
