/*
 * Haptics whose methods do nothing; error() keeps the default, which calls tap().
 */
package win.nextbit.anynetgo.ui.anim

object NoHaptics : Haptics {
    override fun tap() {}
    override fun success() {}
}
