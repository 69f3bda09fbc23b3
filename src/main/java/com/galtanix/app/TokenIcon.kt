/*
 * Draws the token image as a square of the given size, 22 dp by default. It has no content
 * description, so screen readers skip it as decorative.
 */
package com.galtanix.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun TokenIcon(size: Dp = 22.dp) {
    Image(
        painter = painterResource(R.drawable.galtanix_token),
        contentDescription = null,
        modifier = Modifier.size(size),
    )
}
