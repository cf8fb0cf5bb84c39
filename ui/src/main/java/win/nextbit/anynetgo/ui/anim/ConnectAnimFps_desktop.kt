package win.nextbit.anynetgo.ui.anim

/**
 * Desktop default frame-rate cap for the connect animation; 0 = uncapped.
 */
var connectAnimFpsDefault: Int = 0
    /**
     * The private setter means only code in this file can change it.
     */
    private set
