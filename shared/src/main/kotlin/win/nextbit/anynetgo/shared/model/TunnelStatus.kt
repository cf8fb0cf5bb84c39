package win.nextbit.anynetgo.shared.model

/** State of the local proxy tunnel (the core process), as the dashboard shows it. */
enum class TunnelStatus { Off, Connecting, On, Disconnecting }
