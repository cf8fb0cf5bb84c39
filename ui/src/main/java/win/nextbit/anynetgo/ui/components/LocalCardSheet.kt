package win.nextbit.anynetgo.ui.components

import androidx.compose.runtime.staticCompositionLocalOf

/** The card sheet the content is shown in, if any; null when it runs full screen. */
val LocalCardSheet = staticCompositionLocalOf<CardSheetContext?> { null }
