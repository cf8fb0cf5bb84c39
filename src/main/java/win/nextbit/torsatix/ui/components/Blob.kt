package win.nextbit.torsatix.ui.components

/** One blob: position, amplitude, sx/sy, phase and size. */
private data class Blob(
    val x: Float, val y: Float,
    val ax: Float, val ay: Float,
    val sx: Double, val sy: Double,
    val phase: Double,
    val size: Float,
)
