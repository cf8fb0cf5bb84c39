package win.nextbit.anynetgo.ui.anim

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.spring
import kotlin.math.PI

/** iOS-flavored spring approximation; Compose has no (response, damping) spring API. */
fun <T> iosSpring(response: Float = 0.5f, dampingFraction: Float = 0.6f): AnimationSpec<T> {
    // For example, response 0.5 gives omega ≈ 12.57 and stiffness ≈ 158. Response must be nonzero.
    val omega = 2 * PI / response
    return spring(dampingRatio = dampingFraction, stiffness = (omega * omega).toFloat())
}
