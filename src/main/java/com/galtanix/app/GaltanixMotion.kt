/*
 * Draws an animated loading figure on a Compose canvas and moves it with a phase counted in
 * seconds, which a frame loop advances and each draw passes to RibbonMesh. The loop runs only
 * while the lifecycle is at least RESUMED, tracked by an observer. When system animations are off,
 * the phase is held at 1.55 and rechecked every 250 ms.
 */
package com.galtanix.app

import android.animation.ValueAnimator
import android.content.Context
import android.os.PowerManager
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.delay

@Composable
fun GaltanixMotion(size: Dp = 200.dp, onBlue: Boolean = false) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val power = remember(context) { context.getSystemService(Context.POWER_SERVICE) as PowerManager }
    // Below 60.dp (say 48.dp) the loop is throttled and a separate mesh is built.
    val compact = size < 60.dp
    val mesh = remember(compact, onBlue) { RibbonMesh(compact, onBlue) }
    var lifecycleActive by remember {
        mutableStateOf(lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    }
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, _ ->
            lifecycleActive = lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // Starting at 1.55 when animators are off makes the first frame match the phase the loop later
    // pins.
    val phase = remember { mutableDoubleStateOf(if (ValueAnimator.areAnimatorsEnabled()) 0.0 else 1.55) }

    // Keyed on lifecycleActive and compact, so pausing cancels the loop and resuming starts a new
    // one with fresh timestamps.
    LaunchedEffect(lifecycleActive, compact) {
        if (!lifecycleActive) return@LaunchedEffect
        var lastFrame = 0L
        var lastDraw = 0L
        while (true) {
            if (!ValueAnimator.areAnimatorsEnabled()) {
                phase.doubleValue = 1.55
                // Clearing the timestamps keeps the time spent with animations off from being
                // added to phase once they return.
                lastFrame = 0L
                lastDraw = 0L
                delay(250)
                continue
            }
            // Throttle updates in power-save mode and for compact sizes
            val frameInterval = when {
                // Intervals are in nanoseconds: 49 ms is about 20 fps, 33 ms about 30 fps, and 0
                // accepts every frame.
                power.isPowerSaveMode -> 49_000_000L
                compact -> 33_000_000L
                else -> 0L
            }
            withFrameNanos { now ->
                if (lastFrame == 0L) {
                    lastFrame = now
                    lastDraw = now
                }
                if (now - lastDraw >= frameInterval) {
                    // Time from skipped frames builds up, so phase keeps real-time speed: with
                    // compact at 60 Hz, a frame at 33.3 ms passes and adds about 0.033.
                    phase.doubleValue += (now - lastFrame).toDouble() / 1_000_000_000.0
                    lastFrame = now
                    lastDraw = now
                }
            }
        }
    }

    androidx.compose.foundation.Canvas(
        modifier = Modifier
            .size(size)
            .semantics { contentDescription = "Загрузка" }
    ) {
        // Reading the phase inside the draw block means a phase change only redraws the canvas.
        mesh.update(phase.doubleValue, this.size.width, this.size.height)
        drawIntoCanvas { canvas -> mesh.draw(canvas.nativeCanvas) }
    }
}
