/*
 * Turns an UpdateState into either a dialog or a toast string. UpdateDialog draws an AlertDialog
 * for Available and StoreUpdate and draws nothing for the other two states, which
 * updateToastMessage covers instead. The caller owns the download flags (canInstall, downloading,
 * progress, downloaded) and passes them in on each recomposition. The dialog only raises callbacks
 * and never changes those flags itself, so the caller must flip downloading and downloaded to move
 * the dialog between its phases.
 */
package win.nextbit.anynetgo.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import win.nextbit.anynetgo.shared.update.UpdateState
import win.nextbit.anynetgo.ui.i18n.tr
import win.nextbit.anynetgo.ui.theme.LocalBrandTheme

/**
 * Centralized update dialog.
 *
 *  - [UpdateState.Available] — full version-update notice. Installs when
 *    [downloaded], downloads in-app when [canInstall]; otherwise opens the
 *    update URL via [onOpen].
 *  - [UpdateState.StoreUpdate] — opens the store URL via [onOpen].
 *  - [UpdateState.UpToDate] / [UpdateState.Unknown] — no dialog; see
 *    [updateToastMessage].
 */
@Composable
fun UpdateDialog(
    state: UpdateState,
    appVersion: String,
    onOpen: (String) -> Unit,
    onDismiss: (() -> Unit)? = null,
    canInstall: Boolean = false,
    downloading: Boolean = false,
    progress: Float = 0f,
    onDownload: () -> Unit = {},
    downloaded: Boolean = false,
    onInstall: () -> Unit = {},
    /**
     * Used instead of dismissing the Available dialog while downloading.
     * When null, the dialog cannot be closed during a download.
     */
    onMinimize: (() -> Unit)? = null,
) {
    val brand = LocalBrandTheme.current
    // A null onDismiss becomes a no-op, so back presses and outside taps do nothing. No close
    // button is built either, because the dismiss buttons check onDismiss itself, not this
    // fallback.
    val dismiss = onDismiss ?: {}

    when (state) {
        is UpdateState.Available -> AlertDialog(
            // While downloading, back / tapping outside minimises instead of
            // dismissing.
            onDismissRequest = if (downloading) (onMinimize ?: {}) else dismiss,
            confirmButton = {
                val btnFocus = remember { FocusRequester() }
                LaunchedEffect(downloading) {
                    // Keyed on downloading, so focus is requested again when a download ends and
                    // the button reappears. runCatching absorbs the exception requestFocus throws
                    // if the requester is not attached yet.
                    if (!downloading) runCatching { btnFocus.requestFocus() }
                }
                if (!downloading) {
                    // The button is hidden for the whole download, so a second download cannot be
                    // started. Its action has a fixed priority: installing beats downloading, so
                    // downloaded=true with canInstall=false still installs. Opening state.url
                    // happens only when both flags are false.
                    TextButton(
                        onClick = {
                            if (downloaded) onInstall()
                            else if (canInstall) onDownload()
                            else onOpen(state.url)
                        },
                        modifier = Modifier.focusRequester(btnFocus),
                    ) { downloadLabel(downloaded, canInstall, brand) }
                }
            },
            dismissButton = when {
                // During a download, minimising is the only way out. If onMinimize is null, there
                // is no dismiss button and onDismissRequest is a no-op, so the dialog stays open
                // until downloading turns false.
                downloading && onMinimize != null ->
                    ({ TextButton(onClick = onMinimize) { minimizeLabel(brand) } })
                // Close is offered only outside a download and only when the caller supplied
                // onDismiss.
                !downloading && onDismiss != null ->
                    ({ TextButton(onClick = onDismiss) { closeLabel(brand) } })
                else -> null
            },
            title = {
                Text(
                    text = tr("\u53d1\u73b0\u65b0\u7248\u672c %@", state.version),
                    color = brand.textPrimary,
                    fontWeight = FontWeight.Bold,
                )
            },
            text = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Empty or whitespace-only notes are skipped, so spacedBy adds no blank gap.
                    if (state.notes.isNotBlank()) {
                        Text(
                            text = state.notes,
                            color = brand.textSecondary,
                            fontSize = 14.sp,
                        )
                    }
                    // Mandatory only adds a warning line. Whether the dialog can be closed still
                    // depends on onDismiss and onMinimize alone.
                    if (state.mandatory) {
                        Text(
                            text = tr("\u6b64\u7248\u672c\u4e3a\u5f3a\u5236\u66f4\u65b0\u3002"),
                            color = brand.danger,
                            fontSize = 13.sp,
                        )
                    }
                    if (downloading) {
                        // Progress is treated as a fraction from 0 to 1. The lambda form reads the
                        // current value each time the bar is drawn.
                        LinearProgressIndicator(
                            progress = { progress },
                            modifier = Modifier.fillMaxWidth(),
                            color = brand.primary,
                        )
                        // Truncates rather than rounds: a progress of 0.456 shows as 45%, and
                        // 0.999 shows as 99%.
                        Text(
                            text = "${(progress * 100).toInt()}%",
                            color = brand.textSecondary,
                            fontSize = 12.sp,
                        )
                    }
                }
            },
            containerColor = brand.surface,
        )
        is UpdateState.StoreUpdate -> AlertDialog(
            onDismissRequest = dismiss,
            confirmButton = { TextButton(onClick = { onOpen(state.url) }) { openLabel(brand) } },
            dismissButton = onDismiss?.let { d -> { TextButton(onClick = d) { dismissLabel(brand) } } },
            title = { Text(tr("\u53d1\u73b0\u65b0\u7248\u672c"), color = brand.textPrimary, fontWeight = FontWeight.Bold) },
            containerColor = brand.surface,
        )
        // No UI here. The caller shows updateToastMessage for these two states.
        UpdateState.UpToDate, UpdateState.Unknown -> Unit
    }
}

/**
 * The toast text for the "up to date" / "check failed" outcomes. Returns null
 * for all other states (they show a dialog instead).
 */
@Composable
fun updateToastMessage(state: UpdateState, appVersion: String): String? =
    when (state) {
        // appVersion fills the %@ placeholder in the translated template.
        UpdateState.UpToDate -> tr("\u5f53\u524d\u5df2\u662f\u6700\u65b0\u7248\u672c %@", appVersion)
        // Any dialog-producing state falls through to null below, so a non-null result means a
        // toast should be shown.
        UpdateState.Unknown -> tr("\u68c0\u67e5\u66f4\u65b0\u5931\u8d25,\u8bf7\u7a0d\u540e\u91cd\u8bd5")
        else -> null
    }
