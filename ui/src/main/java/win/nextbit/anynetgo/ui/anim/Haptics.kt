package win.nextbit.anynetgo.ui.anim

/** Platform haptics hook; desktop = no-op. */
interface Haptics {
    fun tap()
    fun success()
    /**
     * Unless an implementation overrides error, it behaves exactly like tap.
     */
    fun error() { tap() }
}
