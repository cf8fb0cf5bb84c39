/*
 * Provides the pieces every settings page is built from. SettingsScaffold puts a scrolling column
 * under SettingsFrame's top bar, and SettingsFrame can also stand alone around a body of the
 * caller's own. SettingsSection takes a list of composable rows and stacks them in one rounded
 * card with dividers between them. The row composables here (NavRow, RadioRow, ToggleRow, the
 * field rows, SegmentedRow, RegionRow, ActionRow) are what callers put in that list. Titles,
 * headers, footers, subtitles and placeholders pass through tr before they show, so callers pass
 * zh keys. The one exception is RegionRow's name. Each composable reads its colours from
 * LocalBrandTheme itself, and none of them holds state: selection, text and visibility all come
 * from the caller.
 */
package win.nextbit.anynetgo.ui.screens.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import win.nextbit.anynetgo.ui.components.CountryFlag
import win.nextbit.anynetgo.ui.components.readableWidth
import win.nextbit.anynetgo.ui.i18n.tr
import win.nextbit.anynetgo.ui.theme.LocalBrandTheme
import win.nextbit.anynetgo.ui.theme.NoIndication
import win.nextbit.anynetgo.ui.theme.SolarIcon

/**
 * A settings page: top bar (back arrow when [onBack], title — tappable when [onTitleClick], "保存"
 * when [onSave]) over a scrolling column of sections. [title] is a zh key.
 */
@Composable
fun SettingsScaffold(
    title: String,
    onBack: (() -> Unit)? = null,
    onTitleClick: (() -> Unit)? = null,
    onSave: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The scroll column goes to SettingsFrame as its body. Its content lambda is passed straight
    // through, so the sections are laid out in a ColumnScope.
    SettingsFrame(title, onBack, onTitleClick, onSave) {
        // The modifier order matters: fillMaxSize gives the column the frame's bounded body
        // height, so verticalScroll has a viewport to scroll. The paddings come after
        // verticalScroll, so they belong to the scrolled content. The 28dp bottom gap therefore
        // scrolls into view after the last section and is not a fixed margin.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp).padding(top = 8.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(22.dp),
            content = content,
        )
    }
}

/** The page without the scrolling column, for screens that hold a lazy list of their own. */
@Composable
internal fun SettingsFrame(
    title: String,
    onBack: (() -> Unit)?,
    onTitleClick: (() -> Unit)? = null,
    onSave: (() -> Unit)? = null,
    body: @Composable ColumnScope.() -> Unit,
) {
    val t = LocalBrandTheme.current
    // The background comes before statusBarsPadding, so the page colour also fills the strip
    // behind the status bar while the bar and body start below it.
    Column(Modifier.fillMaxSize().background(t.background).statusBarsPadding()) {
        // The bar has a fixed height of 52dp; the body gets whatever height is left below it.
        Row(
            Modifier.fillMaxWidth().height(52.dp).padding(horizontal = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The 24dp icon with 8dp padding on each side makes a 40dp tap target. Clipping before
            // clickable keeps the ripple inside the rounded corners.
            if (onBack != null) {
                SolarIcon("solar.alt-arrow-left", size = 24.dp, tint = t.textPrimary,
                    modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onBack).padding(8.dp))
            } else {
                // With no back arrow, this spacer keeps the title off the screen edge.
                Spacer(Modifier.width(10.dp))
            }
            // No ripple on the title: its taps are a hidden gesture (the core page's 5-tap reveal).
            Text(
                tr(title),
                Modifier.weight(1f).padding(start = 4.dp)
                    .then(if (onTitleClick != null) Modifier.clickable(null, NoIndication, onClick = onTitleClick) else Modifier),
                color = t.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // Passing onSave = null hides the button entirely. RuleEditorView does this while its
            // value is blank, so saving is not offered until then.
            if (onSave != null) {
                TextButton(onClick = onSave) {
                    Text(tr("保存"), color = t.primary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
        // weight(1f) gives the body exactly the height under the bar. That bounded height is what
        // the scroll column's fillMaxSize, or a caller's lazy list, relies on.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // fillMaxHeight passes the full body height on to the body's own column.
            Column(readableWidth().fillMaxHeight(), content = body)
        }
    }
}

/** A rounded card of [items] with separators, an optional [header] above and [footer] below (zh keys). */
@Composable
fun SettingsSection(header: String? = null, footer: String? = null, items: List<@Composable () -> Unit>) {
    val t = LocalBrandTheme.current
    Column(Modifier.fillMaxWidth()) {
        // Without a header the card starts right at the top of the section, with no empty label
        // space.
        if (header != null) {
            Text(tr(header), Modifier.padding(start = 16.dp, bottom = 6.dp), color = t.textSecondary, fontSize = 13.sp)
        }
        // With an empty list no card is drawn, so a section can be only a header and a footer.
        // RuleEditorView's rule-set section is like this when no tags exist.
        if (items.isNotEmpty()) {
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(t.surface)) {
                // A divider goes before every row except the first, so n rows get n − 1 dividers,
                // each inset 16dp from the start.
                items.forEachIndexed { i, row ->
                    if (i > 0) HorizontalDivider(Modifier.padding(start = 16.dp), thickness = 0.5.dp, color = t.separator)
                    row()
                }
            }
        }
        // The footer sits under the card, or right under the header when the list is empty.
        if (footer != null) {
            Text(tr(footer), Modifier.padding(start = 16.dp, end = 16.dp, top = 6.dp), color = t.textSecondary, fontSize = 12.sp)
        }
    }
}

/** The `rows =` form of [SettingsSection]. */
@Composable
fun SettingsSection(header: String?, rows: List<@Composable () -> Unit>, footer: String? = null) =
    SettingsSection(header = header, footer = footer, items = rows)

/** A row that opens a sub-page: icon, title over a one-line [subtitle], arrow. */
@Composable
fun NavRow(title: String, subtitle: String, icon: String, onClick: () -> Unit) {
    val t = LocalBrandTheme.current
    // clickable comes before padding and heightIn, so the whole padded row of at least 52dp takes
    // the tap, not just the text.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).heightIn(min = 52.dp)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SolarIcon(icon, size = 22.dp, tint = t.primary)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // The title and the subtitle both go through tr. A caller that passes state text, such
            // as TestURLView's geoStatus, has it looked up as a key too.
            Text(tr(title), color = t.textPrimary, fontSize = 16.sp)
            // The subtitle is cut to one line with an ellipsis, so a long status never makes the
            // row taller.
            Text(tr(subtitle), color = t.textSecondary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        SolarIcon("solar.alt-arrow-right", size = 14.dp, tint = t.textSecondary)
    }
}

/** One choice of a single-choice list: title, optional [badge] (e.g. "推荐"), a check mark when [selected]. */
@Composable
fun RadioRow(title: String, selected: Boolean, badge: String? = null, onClick: () -> Unit) {
    val t = LocalBrandTheme.current
    // The row is stateless: it shows `selected` as given, and only the caller's onClick can change
    // which row is checked.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).heightIn(min = 47.dp)
            .padding(horizontal = 16.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The inner row takes all width not used by the check mark. The title's weight(1f, fill =
        // false) lets it shrink and wrap without filling the space, so the badge sits right after
        // the title instead of at the far edge.
        Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(tr(title), Modifier.weight(1f, fill = false), color = t.textPrimary, fontSize = 16.sp)
            if (badge != null) {
                Text(
                    tr(badge),
                    Modifier.clip(RoundedCornerShape(6.dp)).background(t.primary.copy(alpha = 0.15f))
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                    color = t.primary, fontSize = 11.sp,
                )
            }
        }
        // The check mark appears only on the selected row. Unselected rows keep the inner row at
        // full width.
        if (selected) CheckMark(t.primary)
    }
}

/** A title with a switch; the whole row toggles. */
@Composable
fun ToggleRow(title: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    val t = LocalBrandTheme.current
    // The row is toggleable and reports !checked through onCheckedChange. The switch stays at
    // `checked` until the caller passes a new value.
    Row(
        Modifier.fillMaxWidth().toggleable(checked, role = Role.Switch, onValueChange = onCheckedChange)
            .heightIn(min = 47.dp).padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(tr(title), Modifier.weight(1f), color = t.textPrimary, fontSize = 16.sp)
        // onCheckedChange = null makes the Switch display-only. Taps anywhere on the row,
        // including on the switch, go to the row's toggleable as one Role.Switch element.
        Switch(
            checked = checked,
            onCheckedChange = null,
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White, checkedTrackColor = t.primary, checkedBorderColor = t.primary,
                uncheckedThumbColor = Color.White, uncheckedTrackColor = t.separator, uncheckedBorderColor = Color.Transparent,
            ),
        )
    }
}

/** A full-width single-line text field inside a section; [placeholder] is a zh key. */
@Composable
fun SettingsField(value: String, placeholder: String, onValueChange: (String) -> Unit) {
    // The Box gives the bare field the same 47dp minimum height and 16dp inset as the other rows
    // of a section.
    Box(Modifier.fillMaxWidth().heightIn(min = 47.dp).padding(horizontal = 16.dp, vertical = 12.dp),
        contentAlignment = Alignment.CenterStart) {
        PlainField(value, placeholder, onValueChange, Modifier.fillMaxWidth())
    }
}

/** A titled field: the title on the left, the value typed right-aligned. */
@Composable
fun FieldRow(
    title: String,
    value: String,
    placeholder: String,
    keyboardType: KeyboardType,
    onValueChange: (String) -> Unit,
) {
    val t = LocalBrandTheme.current
    // The title keeps its natural width, and the field gets the rest through weight(1f).
    Row(
        Modifier.fillMaxWidth().heightIn(min = 47.dp).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(tr(title), color = t.textPrimary, fontSize = 16.sp)
        // The typed text is right-aligned, and PlainField aligns its placeholder to the end to
        // match.
        PlainField(value, placeholder, onValueChange, Modifier.weight(1f), keyboardType, TextAlign.End)
    }
}

/** The "密码" field with an eye that shows or hides the text. */
@Composable
fun PasswordRow(value: String, visible: Boolean, onToggleVisible: () -> Unit, onValueChange: (String) -> Unit) {
    val t = LocalBrandTheme.current
    Row(
        Modifier.fillMaxWidth().heightIn(min = 47.dp).padding(start = 16.dp, end = 10.dp, top = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(tr("密码"), color = t.textPrimary, fontSize = 16.sp)
        // The caller owns `visible`. While it is false, PasswordVisualTransformation masks what is
        // shown, but onValueChange still gets the real text.
        PlainField(
            value, "可选", onValueChange, Modifier.weight(1f), KeyboardType.Password, TextAlign.End,
            if (visible) VisualTransformation.None else PasswordVisualTransformation(),
        )
        // The eye icon reflects the current state and only calls onToggleVisible. The field does
        // not change until the caller flips `visible`.
        SolarIcon(if (visible) "solar.eye" else "solar.eye-closed", size = 20.dp, tint = t.textSecondary,
            modifier = Modifier.clip(RoundedCornerShape(6.dp)).clickable(onClick = onToggleVisible).padding(6.dp))
    }
}

/** A segmented control over [options]; [label] gives each option's zh key. */
@Composable
fun <T> SegmentedRow(options: List<T>, selected: T, label: (T) -> String, onClick: (T) -> Unit) {
    val t = LocalBrandTheme.current
    // The separator-coloured track with 2dp inner padding is the background, and the chosen
    // segment is drawn on top of it.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)
            .clip(RoundedCornerShape(9.dp)).background(t.separator).padding(2.dp),
    ) {
        // Every option gets weight(1f), so segments are equal in width whatever their labels.
        // Example: with three options each takes a third of the track.
        options.forEach { o ->
            val on = o == selected
            // A segment is highlighted when it equals `selected` by ==. If `selected` matches no
            // option, no segment is highlighted.
            Box(
                Modifier.weight(1f).clip(RoundedCornerShape(7.dp))
                    .background(if (on) t.primary else Color.Transparent)
                    .clickable { onClick(o) }.padding(vertical = 7.dp),
                contentAlignment = Alignment.Center,
            ) {
                // maxLines = 1 keeps every segment one line high, even when a label does not fit.
                Text(tr(label(o)), color = if (on) t.onPrimary else t.textPrimary, fontSize = 14.sp,
                    fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal, maxLines = 1)
            }
        }
    }
}

/** The mark of the chosen row. */
@Composable
fun CheckMark(color: Color) {
    SolarIcon("solar.check-circle", size = 20.dp, tint = color)
}

/** A region choice: flag, name, "未下载" and dimmed when not [enabled], a check mark when [active]. */
@Composable
fun RegionRow(flag: String, name: String, active: Boolean, enabled: Boolean, onClick: () -> Unit) {
    val t = LocalBrandTheme.current
    // clickable(enabled = enabled) ignores taps on rows that are not enabled. The alpha is applied
    // last, so it dims the flag, the name and the "未下载" label alike.
    Row(
        Modifier.fillMaxWidth().clickable(enabled = enabled, onClick = onClick).heightIn(min = 47.dp)
            .padding(horizontal = 16.dp, vertical = 11.dp).alpha(if (enabled) 1f else 0.45f),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        CountryFlag(flag, size = 22.dp)
        // Names are endonyms (or already translated by the caller), so they are shown as given.
        Text(name, Modifier.weight(1f), color = t.textPrimary, fontSize = 16.sp)
        // The "未下载" label shows only on rows that cannot be chosen.
        if (!enabled) Text(tr("未下载"), color = t.textSecondary, fontSize = 12.sp)
        if (active) CheckMark(t.primary)
    }
}

/** A tappable text row in [color] with a leading icon. */
@Composable
internal fun ActionRow(title: String, color: Color, icon: String, enabled: Boolean = true, onClick: () -> Unit) {
    val t = LocalBrandTheme.current
    // With enabled false, taps are ignored and both the icon and the text change to textSecondary.
    Row(
        Modifier.fillMaxWidth().clickable(enabled = enabled, onClick = onClick).heightIn(min = 47.dp)
            .padding(horizontal = 16.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        SolarIcon(icon, size = 20.dp, tint = if (enabled) color else t.textSecondary)
        Text(tr(title), color = if (enabled) color else t.textSecondary, fontSize = 16.sp)
    }
}

/** The borderless text field of the rows above, with a placeholder shown while empty. */
@Composable
private fun PlainField(
    value: String,
    placeholder: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier,
    keyboardType: KeyboardType = KeyboardType.Text,
    align: TextAlign = TextAlign.Start,
    transformation: VisualTransformation = VisualTransformation.None,
) {
    val t = LocalBrandTheme.current
    // The field is single-line and shows its text with the given alignment. The keyboard type and
    // the visual transformation come from the calling row.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        singleLine = true,
        textStyle = TextStyle(color = t.textPrimary, fontSize = 16.sp, textAlign = align),
        cursorBrush = SolidColor(t.primary),
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        visualTransformation = transformation,
        decorationBox = { inner ->
            Box(Modifier.fillMaxWidth(), contentAlignment = if (align == TextAlign.End) Alignment.CenterEnd else Alignment.CenterStart) {
                // The check uses the raw value, not the transformed text, so a masked password
                // field also hides its placeholder as soon as anything is typed.
                if (value.isEmpty()) {
                    Text(tr(placeholder), color = t.textSecondary, fontSize = 16.sp, textAlign = align, maxLines = 1)
                }
                // The inner field is drawn after the placeholder, so it sits on top of it. The
                // decoration box must call inner() exactly once for the field to show and take
                // input.
                inner()
            }
        },
    )
}
