/*
 * Turns a long press and vertical drag on list rows into a reorder request, sharing one
 * DragReorderState across all rows. rememberDragReorder keeps a single state for the composition
 * and refreshes its row count and callbacks on every recomposition. Each row's modifier does four
 * things: it records the row height once, draws the dragged row above the others, shifts the row
 * by the state's offset, and reports the computed drop index when the drag ends.
 */
package win.nextbit.anynetgo.ui.components

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.zIndex
import win.nextbit.anynetgo.ui.anim.Haptics
import win.nextbit.anynetgo.ui.anim.rememberHaptics

/**
 * 创建拖拽排序手势状态。身后自带[Haptics]——调用方不用手动注入，[onCommit]
 * 在落点确认时回调 `(from, to)`，由调用方写入自己的状态仓库。
 */
@Composable
fun rememberDragReorder(
    count: Int,
    onCommit: (from: Int, to: Int) -> Unit,
): DragReorderState {
    val haptics = rememberHaptics()
    // The state object outlives recompositions, so wrapping onCommit this way lets the stored
    // lambda always call the caller's newest callback.
    val commitLatest = rememberUpdatedState(onCommit)
    return remember { DragReorderState() }.also {
        // This is reassigned on every recomposition so that target() clamps against the current
        // list size.
        it.count = count
        it.onCommit = { from, to -> commitLatest.value(from, to) }
        it.onPick = { haptics.tap() }
    }
}

/** 给列表项套上拖拽手柄修饰器。 */
fun Modifier.dragReorderItem(state: DragReorderState, index: Int): Modifier =
    this
        .onSizeChanged { size ->
            if (state.rowHeight <= 0f) state.rowHeight = size.height.toFloat()
        }
        .zIndex(if (state.dragging == index) 1f else 0f)
        .graphicsLayer { translationY = state.offsetFor(index) }
        .pointerInput(index, state.count) {
            // Keying on index and count restarts the detector when a row's position or the list
            // size changes. On drag end, from and to are read before dragging is reset, because
            // target() depends on dragging. No commit happens when the row drops back where it
            // started.
            detectDragGesturesAfterLongPress(
                onDragStart = {
                    state.dragging = index
                    state.offsetY = 0f
                    state.onPick()
                },
                onDragEnd = {
                    val from = state.dragging
                    val to = state.target()
                    state.dragging = -1
                    state.offsetY = 0f
                    if (from >= 0 && to != from) state.onCommit(from, to)
                },
                onDragCancel = {
                    state.dragging = -1
                    state.offsetY = 0f
                },
                onDrag = { change, drag ->
                    change.consume()
                    state.offsetY += drag.y
                },
            )
        }
