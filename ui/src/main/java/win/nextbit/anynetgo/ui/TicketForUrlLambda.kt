package win.nextbit.anynetgo.ui

// Resolves the ticket target for a fixed URL.
internal class TicketForUrlLambda(private val ticketFor: suspend (String) -> String?, private val url: String) : suspend () -> String? {
    override suspend fun invoke(): String? {
        // Each call invokes ticketFor again with the same URL; nothing is cached here.
        return ticketFor(url)
    }
}
