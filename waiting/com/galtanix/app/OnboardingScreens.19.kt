/*
 * Two private bottom-sheet bodies for onboarding. The first shows help for one IntakeField: its
 * title, explanation, an example card and a confirm button that calls the caller's onDismiss. The
 * second edits an answer held in an OnboardingController. It reads and writes the controller's
 * correctionInput, and while the controller is working it ignores dismiss requests and leaves
 * showCorrection as it is. It picks a biography editor or a plain correction field from whether
 * bindingLanguage is blank, and the same test decides whether submit calls runBioPatch or
 * submitCorrection.
 */
package com.galtanix.app

import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Bottom sheet content with the field's help title, its explanation and an example.
 */
@Composable
private fun HelpSheet(field: IntakeField, onDismiss: () -> Unit, modalScope: ColumnScope) {
    // The height cap of 640dp and verticalScroll let long help text scroll inside the sheet. The
    // padding comes after verticalScroll, so it is part of the scrolled content.
    Column(
        modifier = Modifier.fillMaxWidth().heightIn(max = 640.dp)
            .verticalScroll(rememberScrollState()).padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(field.helpTitle, style = T.text(25, FontWeight.Bold))
        InterviewBody(field.help)
        SurfaceCard(padding = 18.dp) {
            Text("Например", color = T.muted, style = T.text(13))
            Text(field.example, style = T.text(16))
        }
        Primary("Понятно", onClick = onDismiss)
        Spacer(Modifier.height(18.dp))
    }
}

/**
 * Sheet for correcting an onboarding answer. It can't be dismissed while the
 * controller is working.
 */
@Composable
private fun CorrectionSheet(c: OnboardingController) {
    // This is local state that lasts as long as the sheet stays in composition. It is only ever
    // set to true, so after one submit the sheet keeps the shimmer and the disabled button until
    // it leaves composition.
    var editing by remember { mutableStateOf(false) }
    // With skipPartiallyExpanded the sheet opens fully expanded and has no half-open stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = { if (!c.working) c.showCorrection = false },
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
        containerColor = T.bg,
    ) {
    // navigationBarsPadding keeps the last button above the system navigation bar inside the 640dp
    // cap.
    Column(
        modifier = Modifier.fillMaxWidth().heightIn(max = 640.dp).navigationBarsPadding()
            .verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        Text(
            c.parentLocale.biographyEditHeading(c.bindingLanguage),
            fontWeight = FontWeight.Bold, fontSize = 25.sp,
        )

        // editing is checked before the field choice, so after submit the shimmer replaces either
        // kind of field.
        if (editing) {
            SurfaceCard(modifier = Modifier.fillMaxWidth(), padding = 18.dp) {
                Spacer(Modifier.fillMaxWidth().height(120.dp).themeShimmer())
            }
        } else if (c.bindingLanguage.isBlank()) {
            // Biography edit: the whole current text in a scrollable field with a thin scroll indicator.
            val biographyScrollState = rememberScrollState()
            // The field can grow to 60% of screen height. On an 800dp screen that is 480dp, and
            // beyond that the text scrolls.
            val biographyViewportHeight = (LocalConfiguration.current.screenHeightDp * 0.6f).dp
            SurfaceCard(modifier = Modifier.fillMaxWidth(), padding = 18.dp) {
                BoxWithConstraints(Modifier.fillMaxWidth()) {
                    // maxValue is above 0 only when the text is taller than the viewport, so the
                    // indicator is drawn only when there is something to scroll.
                    val biographyScrollable = biographyScrollState.maxValue > 0
                    AppTextField(
                        value = c.correctionInput,
                        onValueChange = { c.correctionInput = it },
                        placeholder = c.parentLocale.biographyEditPlaceholder(),
                        modifier = Modifier.fillMaxWidth().heightIn(max = biographyViewportHeight)
                            .verticalScroll(biographyScrollState),
                    )
                    if (biographyScrollable) {
                        val track = if (isSystemInDarkTheme()) DarkColors.textSecondary.copy(alpha = 0.45f)
                        else Color(0xFF2C2C2C).copy(alpha = 0.55f)
                        // matchParentSize lays this Box over the field's area without changing its
                        // size. TopEnd puts the thumb on the right edge, starting at the top.
                        Box(Modifier.matchParentSize(), contentAlignment = Alignment.TopEnd) {
                            // The thumb height is the visible share of the content, clamped to
                            // 10%–100% of the field height. With a 400px viewport and maxValue 600
                            // the thumb is 0.4 tall. At scroll value 300 it is offset 400·300/1000
                            // = 120px.
                            Box(
                                Modifier
                                    .fillMaxHeight(
                                        (biographyScrollState.viewportSize.toFloat() / (biographyScrollState.viewportSize + biographyScrollState.maxValue)).coerceIn(0.1f, 1f),
                                    )
                                    .width(3.dp)
                                    .graphicsLayer {
                                        // Thumb offset is the track's (the viewport's) height
                                        // scaled by the scroll position over viewport plus
                                        // maxValue, all in pixels, truncated to a whole pixel. It
                                        // goes in graphicsLayer, so scrolling moves the thumb
                                        // without re-measuring.
                                        translationY = (biographyScrollState.viewportSize.toFloat() * biographyScrollState.value / (biographyScrollState.viewportSize + biographyScrollState.maxValue)).toInt().toFloat()
                                    }
                                    .background(track, RoundedCornerShape(3.dp)),
                            )
                        }
                    }
                }
            }
        } else {
            // The card has no padding of its own here. The 18dp padding goes on the borderless
            // field instead, and minLines = 3 keeps it at least three lines tall even when it is
            // empty.
            SurfaceCard(modifier = Modifier.fillMaxWidth(), padding = 0.dp) {
                AppTextField(
                    value = c.correctionInput,
                    onValueChange = { c.correctionInput = it },
                    placeholder = c.parentLocale.correctionPlaceholder(),
                    minLines = 3,
                    outlined = false,
                    plainBackground = true,
                    modifier = Modifier.fillMaxWidth().padding(18.dp),
                )
            }
        }

        // This is the same test as the field choice, so the button always matches the editor shown
        // above it. The biography label also depends on whether the input is blank.
        if (c.bindingLanguage.isBlank()) {
            // Biography edit runs a bio patch; other fields submit a correction.
            Primary(c.parentLocale.biographyEditSubmitButton(c.correctionInput.isBlank()), enabled = !editing, onClick = {
                editing = true
                c.runBioPatch()
            })
        } else {
        // Non-biography answers use the plain OK label and go through submitCorrection. They get
        // the same editing lock as the biography path.
        Primary(c.parentLocale.ok(), enabled = !editing, onClick = {
            editing = true
            c.submitCorrection()
        })
        }
    }
    }
}
