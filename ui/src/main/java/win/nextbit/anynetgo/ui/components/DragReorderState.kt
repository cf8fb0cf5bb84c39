/*
 * Holds the dragged index, the accumulated vertical offset and the row height as Compose state, so
 * rows that read them redraw as the finger moves. target() converts the offset into a drop index,
 * and offsetFor() tells each row how far to shift.
 */
package win.nextbit.anynetgo.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import kotlin.math.roundToInt

/**
 * 列表项拖拽排序的手势状态。
 *
 * [rowHeight] 取首次测得的项高度；为 0 时不计算落点，其他项不位移。
 */
class DragReorderState internal constructor() {
    /** 当前拖动项下标；-1 表示无拖动。 */
    var dragging by mutableIntStateOf(-1)
        internal set

    internal var offsetY by mutableFloatStateOf(0f)
    internal var rowHeight by mutableFloatStateOf(0f)

    /**
     * An empty list clamps every drop to 0.
     */
    internal var count = 0
    internal var onCommit: (from: Int, to: Int) -> Unit = { _, _ -> }
    internal var onPick: () -> Unit = {}

    internal fun target(): Int {
        if (dragging < 0 || rowHeight <= 0f) return dragging
        // For example, with dragging 2, rowHeight 50 and offsetY 130, the offset rounds to 3 rows,
        // giving 5, which is then clamped to count - 1.
        val drop = (dragging + (offsetY / rowHeight).roundToInt())
        return drop.coerceIn(0, (count - 1).coerceAtLeast(0))
    }

    internal fun offsetFor(index: Int): Float {
        if (dragging < 0) return 0f
        if (index == dragging) return offsetY
        val target = target()
        // 拖动项经过的行朝反方向挪一格，让出空位
        return when {
            // For example, dragging 1 with target 3 lifts rows 2 and 3 up by one row height.
            dragging < target && index in (dragging + 1)..target -> -rowHeight
            dragging > target && index in target..(dragging - 1) -> rowHeight
            else -> 0f
        }
    }
}
