package win.nextbit.anynetgo.ui.anim

import androidx.compose.animation.core.withInfiniteAnimationFrameNanos
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState

/** Continuous seconds clock for ambient shaders, driven by withInfiniteAnimationFrameNanos.
 *
 *  [maxFps] caps how often a new value is emitted, so the shader sees at most
 *  ~[maxFps] updates per second. 0 = emit on every frame. */
@Composable
fun rememberFrameTimeSeconds(enabled: Boolean = true, maxFps: Int = 0): State<Double> =
    produceState(0.0, enabled, maxFps) {
        // When disabled, the frame loop never starts and the value stays at 0.0.
        if (!enabled) return@produceState
        var start = 0L
        var first = true
        var lastEmit = 0L
        // Nanoseconds between emits; for example, maxFps 30 gives 33_333_333. Zero or a negative
        // value disables the cap.
        val minGap = if (maxFps > 0) 1_000_000_000L / maxFps else 0L
        while (true) {
            withInfiniteAnimationFrameNanos { nanos ->
                if (first) { start = nanos; first = false }
                // Emit only at the capped rate; skipped frames leave the value untouched.
                if (minGap == 0L || nanos - lastEmit >= minGap) {
                    // This only advances on emitted frames, so skipped frames count toward the
                    // next gap.
                    lastEmit = nanos
                    // Time elapsed since the first frame, not the raw frame
                    // timestamp, so the value stays small.
                    value = (nanos - start) / 1_000_000_000.0
                }
            }
        }
    }
