package win.nextbit.anynetgo.ui.components

/** One <path> of a brand glyph with its own fill colour. */
data class BrandPath(val color: Long, val d: String)
