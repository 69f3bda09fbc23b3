/*
 * Provides the Compose building blocks for the app's screens: a Material 3 theme whose colour
 * slots and type scale come from T, a page scaffold, cards, buttons, a text field, choice rows,
 * and renderers that turn JSONObject content into text. Most visuals go through the iosSurface
 * modifier, which layers an optional shadow, a rounded fill and an optional border. Taps go
 * through pressable, a thin wrapper over clickable. Text from content objects passes through
 * RichText, which turns **double-asterisk** runs into bold spans. Only Field and ChoiceIndicator
 * hold state: Field remembers its reveal and focus flags, and ChoiceIndicator animates its fill.
 */
package com.galtanix.app

import androidx.compose.animation.core.animateFloatAsState
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * Builds a light Material 3 scheme in which the primary, secondary and tertiary families all share
 * T.blue and T.soft; slots not named here keep lightColorScheme's defaults. surfaceTint is
 * transparent so that tonal elevation does not tint surfaces.
 */
@Composable
fun GaltanixTheme(content: @Composable () -> Unit) {
  MaterialTheme(
    colorScheme = lightColorScheme(
      primary = T.blue,
      onPrimary = Color.White,
      primaryContainer = T.soft,
      onPrimaryContainer = T.blue,
      secondary = T.blue,
      onSecondary = Color.White,
      secondaryContainer = T.soft,
      onSecondaryContainer = T.blue,
      tertiary = T.blue,
      tertiaryContainer = T.soft,
      onTertiaryContainer = T.blue,
      background = T.bg,
      onBackground = T.ink,
      surface = T.bg,
      onSurface = T.ink,
      surfaceVariant = T.card,
      onSurfaceVariant = T.muted,
      surfaceTint = Color.Transparent,
      error = T.red,
      onError = Color.White,
      errorContainer = T.tint(T.red, 8),
      onErrorContainer = T.red,
      outline = T.line
    ),
    typography = Typography(
      displayLarge = T.text(36, FontWeight.Bold),
      displayMedium = T.text(32, FontWeight.Bold),
      displaySmall = T.text(30, FontWeight.Bold),
      headlineLarge = T.text(30, FontWeight.Bold),
      headlineMedium = T.text(28, FontWeight.Bold),
      headlineSmall = T.text(24, FontWeight.Bold),
      titleLarge = T.text(22, FontWeight.Bold),
      titleMedium = T.text(17, FontWeight.SemiBold),
      titleSmall = T.text(15, FontWeight.SemiBold),
      bodyLarge = T.text(),
      bodyMedium = T.text(14),
      bodySmall = T.text(12),
      labelLarge = T.text(17, FontWeight.SemiBold),
      labelMedium = T.text(13, FontWeight.Medium),
      labelSmall = T.text(11, FontWeight.Medium)
    )
  ) {
    // Provided inside MaterialTheme so these locals override the theme's, and a bare Text with no
    // colour or style, as in Blocks and Explanation, falls back to T.ink and T.text().
    CompositionLocalProvider(LocalContentColor provides T.ink, LocalTextStyle provides T.text()) { content() }
  }
}

@Composable
fun Page(title: String, onBack: (() -> Unit)? = null, backLabel: String? = null, content: @Composable ColumnScope.() -> Unit) {
  Column(Modifier.fillMaxSize()) {
    Box(Modifier.fillMaxWidth().heightIn(min = 48.dp).padding(horizontal = 16.dp), contentAlignment = Alignment.Center) {
      // The 46dp side padding keeps a long centered title from running under the back control,
      // which is aligned to the start of the same Box.
      Text(title, Modifier.padding(horizontal = 46.dp), style = T.text(17, FontWeight.SemiBold), textAlign = TextAlign.Center)
      onBack?.let {
        // Without backLabel the back control is an icon button; with backLabel it is a text pill
        // whose 44dp minimum height matches the header's 48dp row.
        if (backLabel == null) RoundIconButton("chevron.left", it, Modifier.align(Alignment.CenterStart), T.blue)
        else Box(Modifier.align(Alignment.CenterStart).pressable(action = it).iosSurface(T.bg, 22.dp).heightIn(min = 44.dp).padding(horizontal = 16.dp), contentAlignment = Alignment.Center) { Text(backLabel, color = T.blue, style = T.text(16, FontWeight.SemiBold)) }
      }
    }
    // imePadding comes before verticalScroll, so the keyboard shrinks the scroll viewport and
    // lower fields can still be scrolled into view; the padding after verticalScroll belongs to
    // the scrolled content.
    Column(
      Modifier.weight(1f).fillMaxWidth().imePadding().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 12.dp),
      verticalArrangement = Arrangement.spacedBy(16.dp),
      horizontalAlignment = Alignment.Start,
      content = content
    )
  }
}

@Composable fun Headline(text: String) = Text(text, style = T.text(28, FontWeight.Bold))

@Composable fun Muted(text: String, modifier: Modifier = Modifier) = Text(text, modifier, color = T.muted, style = T.text(14))

@Composable fun SurfaceCard(modifier: Modifier = Modifier, color: Color = T.bg, cornerRadius: Dp = 20.dp, padding: Dp = 16.dp, gap: Dp = 10.dp, onClick: (() -> Unit)? = null, content: @Composable ColumnScope.() -> Unit) {
  // The click modifier is added only when onClick is present, so cards that are not clickable
  // carry no click semantics or ripple.
  var action: Modifier = Modifier
  if (onClick != null) action = action.pressable(action = onClick)
  // The padding is applied last, so it insets the content inside the rounded surface rather than
  // outside it.
  Column(
    modifier = modifier.fillMaxWidth().then(action).iosSurface(color, cornerRadius).padding(padding),
    verticalArrangement = Arrangement.spacedBy(gap),
    horizontalAlignment = Alignment.Start,
    content = content)
}

@Composable fun Primary(text: String, enabled: Boolean = true, color: Color = T.blue, onClick: () -> Unit) {
  // Clicking clears focus before onClick runs, so any focused Field loses focus first.
  val focus = LocalFocusManager.current
  // A disabled button keeps its layout and only swaps its fill for T.tint(color, 40).
  val fill = if (enabled) color else T.tint(color, 40)
  Box(
    Modifier.fillMaxWidth().pressable(enabled, { focus.clearFocus(); onClick() })
      .iosSurface(fill, 16.dp, pressable = enabled).padding(horizontal = 16.dp, vertical = 18.dp),
    contentAlignment = Alignment.Center) {
    // The label turns T.ink only when color equals T.yellow; every other colour gets white.
    Text(text, style = T.text(17, FontWeight.SemiBold), color = if (color == T.yellow) T.ink else Color.White, textAlign = TextAlign.Center)
  }
}

@Composable fun Secondary(text: String, enabled: Boolean = true, onClick: () -> Unit) {
  val focus = LocalFocusManager.current
  // Unlike Primary, the fill stays T.card when disabled, and only the label colour changes to
  // T.muted.
  Box(
    Modifier.fillMaxWidth().pressable(enabled, { focus.clearFocus(); onClick() })
      .iosSurface(T.card, 14.dp, outline = true).padding(horizontal = 16.dp, vertical = 15.dp),
    contentAlignment = Alignment.Center) {
    Text(text, style = T.text(16, FontWeight.SemiBold), color = if (enabled) T.blue else T.muted, textAlign = TextAlign.Center)
  }
}

@Composable fun Field(label: String, value: String, onChange: (String) -> Unit, multiline: Boolean = false, password: Boolean = false, keyboard: KeyboardType = KeyboardType.Text, enabled: Boolean = true, minLines: Int = 4, cornerRadius: Dp = 14.dp) {
  // Both flags are remembered per call site, so a revealed password is masked again when the Field
  // leaves composition.
  var revealed by remember { mutableStateOf(false) }
  var focused by remember { mutableStateOf(false) }
  val style = T.text(17).copy(color = T.ink)
  // When password is set the keyboard type is always Password, and the keyboard argument is
  // ignored.
  val options = KeyboardOptions(capitalization = KeyboardCapitalization.None, autoCorrectEnabled = false, keyboardType = if (password) KeyboardType.Password else keyboard)
  val transformation = if (password && !revealed) PasswordVisualTransformation() else VisualTransformation.None
  // onFocusChanged writes focused, and iosSurface reads it on the next recomposition to switch the
  // border to the focus colour. The label is set as contentDescription because on screen it
  // appears only as a placeholder while value is empty.
  val surface = Modifier.fillMaxWidth()
    .onFocusChanged { focused = it.isFocused }
    .semantics { contentDescription = label }
    .iosSurface(T.card, cornerRadius, outline = true, focused = focused)
  // A multiline field grows from minLines to 10 lines. A single-line field is fixed at one line,
  // and minLines is ignored.
  BasicTextField(
    value = value,
    onValueChange = onChange,
    modifier = surface.padding(horizontal = 16.dp, vertical = 16.dp),
    enabled = enabled,
    textStyle = style,
    keyboardOptions = options,
    singleLine = !multiline,
    maxLines = if (multiline) 10 else 1,
    minLines = if (multiline) minLines else 1,
    visualTransformation = transformation,
    cursorBrush = SolidColor(T.blue),
    decorationBox = { inner ->
      Row(verticalAlignment = if (multiline) Alignment.Top else Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
          // The placeholder is drawn before inner() in the same Box, so the cursor and text stack
          // over it; it disappears once value is non-empty.
          if (value.isEmpty()) Text(label, style = T.text(17), color = T.muted)
          inner()
        }
        // The 24dp toggle flips revealed, which switches transformation between
        // PasswordVisualTransformation and None on the next recomposition.
        if (password) Box(
          Modifier.size(24.dp)
            .pressable(action = { revealed = !revealed })
            .semantics { contentDescription = if (revealed) "Скрыть пароль" else "Показать пароль" },
          contentAlignment = Alignment.Center) { IconGlyph(if (revealed) "eye.slash" else "eye", 18.dp, T.muted) }
      }
    }
  )
}

@Composable fun Choice(text: String, chosen: Boolean, multiple: Boolean = false, onClick: () -> Unit) {
  Row(
    Modifier.fillMaxWidth()
      .semantics {
        // A multi-select row reports a checkbox with a toggleable state, and a single-select row
        // reports a radio button with selected, so accessibility services read the matching
        // control type.
        role = if (multiple) Role.Checkbox else Role.RadioButton
        if (multiple) toggleableState = ToggleableState(chosen) else this.selected = chosen
      }
      .pressable(action = onClick)
      .iosSurface(if (chosen) T.soft else T.card, 12.dp, outline = true)
      .padding(12.dp),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(10.dp)
  ) { ChoiceIndicator(chosen, multiple); Text(text, Modifier.weight(1f), style = T.text(15)) }
}

@Composable
fun ChoiceIndicator(chosen: Boolean, multiple: Boolean = false, size: Dp = 22.dp, color: Color = T.blue) {
  // fill runs from 0 to 1 and is used as the alpha for the fill and for the check mark, so
  // toggling cross-fades instead of snapping; the timing comes from UiMotion.
  val fill by animateFloatAsState(if (chosen) 1f else 0f, UiMotion.spec(UiMotion.fast), label = "selection")
  Canvas(Modifier.size(size)) {
    val stroke = Stroke(1.5.dp.toPx())
    // r is half the shorter side and the centre is (r, r), so a non-square canvas draws the
    // indicator in its top-left square.
    val r = this.size.minDimension / 2
    val center = Offset(r, r)
    if (multiple) {
      drawRoundRect(T.line, cornerRadius = CornerRadius(5.dp.toPx()), style = stroke)
      drawRoundRect(color.copy(alpha = fill), cornerRadius = CornerRadius(5.dp.toPx()))
    } else {
      // The circle's radius is inset by 1dp. The 1.5dp stroke is centred on that radius, so its
      // outer edge lies at r - 0.25dp, inside the canvas.
      drawCircle(T.line, r - 1.dp.toPx(), center, style = stroke)
      drawCircle(color.copy(alpha = fill), r - 1.dp.toPx(), center)
    }
    // Check mark fades in with the fill
    if (fill > 0f) {
      // The tick is laid out in units of r. At the default 22dp size, r = 11dp and the points are
      // (5.5, 11), (9.46, 14.85) and (16.72, 6.93) dp: down to the bottom of the tick, then up to
      // the right.
      drawPath(Path().apply { moveTo(.5f * r, r); lineTo(.86f * r, 1.35f * r); lineTo(1.52f * r, .63f * r) },
        Color.White.copy(alpha = fill), style = Stroke(1.8.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
    }
  }
}

/**
 * Wraps the message in a SurfaceCard filled with T.tint(T.red, 8); the retry link appears under
 * the message only when retry is given.
 */
@Composable fun ErrorBox(text: String, retry: (() -> Unit)? = null) = SurfaceCard(color = T.tint(T.red, 8), cornerRadius = 12.dp, padding = 12.dp) {
  Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
    IconGlyph("error", 16.dp, T.red)
    Text(text, Modifier.weight(1f), color = T.red, style = T.text(14, FontWeight.Medium))
  }
  retry?.let { Text("Повторить", Modifier.pressable(action = it).padding(vertical = 4.dp), color = T.blue, style = T.text(14, FontWeight.SemiBold)) }
}

// Renders **bold** segments of the text in bold.
@Composable fun RichText(text: String, modifier: Modifier = Modifier) {
  // remember(text) rebuilds the string only when text changes. The lazy .+? pairs each ** with the
  // next **, and . does not match line breaks, so bold never spans lines, and "****" or a lone **
  // stays literal. Example: "x **y** z" matches range 2..6, appends "x ", then bold "y", sets
  // start to 7, and the tail appends " z".
  val annotated = remember(text) { buildAnnotatedString {
    var start = 0
    Regex("\\*\\*(.+?)\\*\\*").findAll(text).forEach {
      append(text.substring(start, it.range.first))
      pushStyle(SpanStyle(fontWeight = FontWeight.Bold)); append(it.groupValues[1]); pop()
      start = it.range.last + 1
    }
    append(text.substring(start))
  } }
  // SelectionContainer lets the user select and copy the rendered text.
  SelectionContainer { Text(annotated, modifier) }
}

/**
 * For each block, renders an optional bold title, optional rich text and its items. The items are
 * numbered from 1 when type is "steps" and bulleted otherwise.
 */
@Composable fun Blocks(blocks: List<JSONObject>) = Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
  blocks.forEach { b ->
    val content: @Composable ColumnScope.() -> Unit = {
      if (b.text("title").isNotBlank()) Text(b.text("title"), fontWeight = FontWeight.Bold)
      if (b.text("text").isNotBlank()) RichText(b.text("text"))
      b.strings("items").forEachIndexed { i, item ->
        RichText((if (b.text("type") == "steps") "${i + 1}. " else "• ") + item)
      }
    }
    // The content lambda is built once and then placed either in a T.soft SurfaceCard for
    // "callout" blocks or in a plain column with an 8dp gap.
    if (b.text("type") == "callout") SurfaceCard(color = T.soft, content = content)
    else Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start, content = content)
  }
}

/**
 * Emits the sections straight into the caller's layout in a fixed order: why, how, watch_out,
 * minimum, time_estimate. Each section is skipped when its field is blank or its list is empty.
 */
@Composable fun Explanation(e: JSONObject) {
  if (e.text("why").isNotBlank()) { Text("Зачем это нужно", fontWeight = FontWeight.Bold); RichText(e.text("why")) }
  // The how steps have no heading and are numbered from 1.
  e.strings("how").forEachIndexed { i,s -> RichText("${i+1}. $s") }
  if (e.strings("watch_out").isNotEmpty()) { Text("На что обратить внимание", fontWeight = FontWeight.Bold); e.strings("watch_out").forEach { RichText("• $it") } }
  if (e.text("minimum").isNotBlank()) RichText("Минимум: ${e.text("minimum")}")
  if (e.text("time_estimate").isNotBlank()) Muted(e.text("time_estimate"))
}

/**
 * Fills the available space and centres the motion graphic, the title and the subtitle vertically,
 * with 22dp and 12dp gaps between them.
 */
@Composable fun Loading(title: String, subtitle: String = "Это может занять немного времени.") = Column(Modifier.fillMaxSize().padding(28.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
  GaltanixMotion()
  Spacer(Modifier.height(22.dp))
  Text(title, style = MaterialTheme.typography.headlineMedium, textAlign = TextAlign.Center)
  Spacer(Modifier.height(12.dp)); Text(subtitle, color = T.muted, style = T.text(14), textAlign = TextAlign.Center)
}

/** A tap target that runs action; disabled, it ignores taps. */
fun Modifier.pressable(enabled: Boolean = true, action: () -> Unit): Modifier = clickable(enabled = enabled, onClick = action)

/**
 * A rounded surface filled with color. outline draws a hairline edge, focused a blue one; floating
 * and pressable surfaces cast SurfaceShadow's shadow, pressable ones a closer, lifted shadow.
 */
fun Modifier.iosSurface(color: Color, radius: Dp, outline: Boolean = false, focused: Boolean = false, floating: Boolean = false, pressable: Boolean = false): Modifier {
  val shape = RoundedCornerShape(radius)
  // Without floating or pressable no drawBehind is added, so flat surfaces skip the shadow lookup
  // and draw entirely.
  val shadowed = if (!floating && !pressable) this else drawBehind {
    // Sizes are passed in pixels; the 24 * density term converts 24dp to pixels and truncates it
    // to an Int.
    val shadow = SurfaceShadow.obtain(size.width.toInt(), size.height.toInt(), radius.toPx(), (24 * density).toInt(), density, pressable, floating)
    // SRC_IN with a black colour filter keeps the shadow image's alpha but paints every visible
    // pixel black.
    shadow.draw(drawContext.canvas.nativeCanvas, size.width, size.height, PorterDuffColorFilter(android.graphics.Color.BLACK, PorterDuff.Mode.SRC_IN))
  }
  // The background sits after drawBehind in the chain, so the fill is drawn over the shadow and
  // the shadow shows only outside the rounded shape.
  val filled = shadowed.background(color, shape)
  // When both flags are set, focused wins: the 1dp border is T.blue, and it is T.line for outline
  // alone.
  return if (outline || focused) filled.border(1.dp, if (focused) T.blue else T.line, shape) else filled
}
