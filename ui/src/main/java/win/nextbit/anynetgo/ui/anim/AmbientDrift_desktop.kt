package win.nextbit.anynetgo.ui.anim

/**
 * Desktop default: decorative ambient drift off.
 */
var ambientDriftDefault = false
    /**
     * The private setter means only code in this file can change it.
     */
    private set
