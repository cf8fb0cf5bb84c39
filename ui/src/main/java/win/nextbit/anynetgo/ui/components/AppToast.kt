package win.nextbit.anynetgo.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.hazeEffect
import dev.chrisbanes.haze.materials.HazeMaterials
import kotlinx.coroutines.delay
import win.nextbit.anynetgo.shared.presentation.ToastKind
import win.nextbit.anynetgo.ui.i18n.tr
import win.nextbit.anynetgo.ui.theme.LocalBrandTheme
import win.nextbit.anynetgo.ui.theme.SolarIcon

/**
 * Inline toast: a bottom-anchored glass pill (rounded, with a tinted fill and an optional
 * background blur when a [hazeState] is given).
 *
 * Styled by [kind] (Success / Info / Error / Warning). Auto-dismiss timing is derived from
 * the kind; an explicit [durationMs] overrides it. Warning toasts never auto-dismiss and are
 * closed through their close icon instead. Keyed on [message] + [tick]: re-toasting the same
 * text still re-arms the timer.
 *
 * Must be called from a [BoxScope]; it aligns itself to the bottom center.
 */
@Composable
fun BoxScope.AppToast(
  message: String?,
  kind: ToastKind = ToastKind.Success,
  hazeState: HazeState? = null,
  tick: Int = 0,
  durationMs: Long? = null,
  onDismiss: () -> Unit,
) {
  // Warning toasts get no timer and no tap-to-dismiss on the pill, so they stay up until onDismiss
  // comes from the close icon or the caller clears message.
  val autoDismiss = kind != ToastKind.Warning
  if (autoDismiss) {
    // An explicit durationMs wins for any auto-dismissing kind; otherwise Success and any other
    // kind fall back to 2600 ms.
    val ms = durationMs ?: when (kind) {
      ToastKind.Info -> 5000L
      ToastKind.Error -> 4000L
      else -> 2600L
    }
    // A change to message or tick cancels the pending delay and starts a new one, so a repeat of
    // the same text with a new tick gets its full duration again. When message turns null, the
    // restarted effect does nothing.
    LaunchedEffect(message, tick) {
      if (message != null) {
        delay(ms)
        onDismiss()
      }
    }
  }

  // remember the last message so the enter/exit animation still has content to render
  var last by remember { mutableStateOf("") }
  // Written during composition only when non-null, so while the exit animation runs, last still
  // holds the text being hidden.
  if (message != null) last = message

  AnimatedVisibility(
    visible = message != null,
    modifier = Modifier
      .align(Alignment.BottomCenter)
      .imePadding()
      .padding(bottom = 40.dp),
    enter = fadeIn() + slideInVertically(initialOffsetY = { it / 3 }),
    exit = fadeOut() + slideOutVertically(targetOffsetY = { it / 3 }),
  ) {
    val theme = LocalBrandTheme.current
    // The glass is the inverse of the theme background: a white pill over a dark theme, a
    // near-black pill over a light one.
    val darkUi = theme.background.luminance() < 0.5f
    val glassTint = if (darkUi) Color.White else Color(0xFF16161A)
    val onGlass = if (darkUi) Color(0xFF1C1C1E) else Color.White
    val shape = RoundedCornerShape(14.dp)
    Row(
      modifier = Modifier
        .shadow(16.dp, shape, clip = false)
        .clip(shape)
        .then(
          // blur the content behind the toast when a haze state is provided
          if (hazeState != null)
            Modifier.hazeEffect(hazeState, HazeMaterials.thin(glassTint))
          else Modifier
        )
        .background(glassTint.copy(alpha = if (hazeState != null) 0.42f else 0.92f))
        .border(1.dp, onGlass.copy(alpha = 0.10f), shape)
        .widthIn(max = 460.dp)
        .focusProperties { canFocus = false }
        .then(if (autoDismiss) Modifier.clickable(onClick = onDismiss) else Modifier)
        .padding(horizontal = 18.dp, vertical = 12.dp),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      when (kind) {
        ToastKind.Success -> {
          SolarIcon("solar.check-circle", size = 18.dp, color = theme.primary)
          Text(tr(last), color = onGlass, fontSize = 14.sp)
        }
        ToastKind.Info -> {
          SolarIcon("solar.info-circle", size = 18.dp, color = theme.primary)
          // weight(1f, fill = false) makes the text take only the width left after the icons
          // inside the 460 dp cap, so it wraps instead of pushing the icons out. A short text
          // still keeps the pill narrow.
          Text(tr(last), modifier = Modifier.weight(1f, fill = false), color = onGlass, fontSize = 14.sp)
        }
        ToastKind.Error -> {
          SolarIcon("solar.close-circle", size = 18.dp, color = theme.danger)
          Text(tr(last), modifier = Modifier.weight(1f, fill = false), color = onGlass, fontSize = 14.sp)
        }
        ToastKind.Warning -> {
          SolarIcon("solar.danger-triangle", size = 18.dp, color = theme.warning)
          Text(tr(last), modifier = Modifier.weight(1f, fill = false), color = onGlass, fontSize = 14.sp)
          // This is the only control that dismisses a Warning, since the pill itself is not
          // clickable for this kind.
          SolarIcon(
            "solar.close-circle",
            color = onGlass.copy(alpha = 0.5f),
            size = 18.dp,
            modifier = Modifier
              .focusProperties { canFocus = false }
              .clickable(onClick = onDismiss),
          )
        }
      }
    }
  }
}
