package win.nextbit.anynetgo.ui.anim

/**
 * Cache default for the mesh AuroraBackdrop. On unless the
 * TORSATIX_AURORA_CACHE environment variable is "0".
 */
val auroraCacheDefault: Boolean = System.getenv("TORSATIX_AURORA_CACHE") != "0"
