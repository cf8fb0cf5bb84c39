package win.nextbit.anynetgo.ui.theme

import androidx.compose.foundation.IndicationNodeFactory
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.DelegatableNode

// Indication that draws nothing — no ripple circle on press and no hover highlight.
internal object NoIndication : IndicationNodeFactory {
    override fun create(interactionSource: InteractionSource): DelegatableNode =
        object : Modifier.Node() {}

    /**
     * Compose compares factories to decide whether to recreate nodes; a singleton needs only
     * identity.
     */
    override fun equals(other: Any?): Boolean = other === this
    override fun hashCode(): Int = 0
}
