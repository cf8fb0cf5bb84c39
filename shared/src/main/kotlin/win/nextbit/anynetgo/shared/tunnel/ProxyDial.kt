/*
 * Opens blocking TCP sockets to a target, either directly or through a proxy. For the proxy paths
 * it first connects to the proxy with open, then runs an HTTP CONNECT or SOCKS5 handshake on that
 * same socket. withClose closes the socket if any handshake step throws, so a caller gets either a
 * socket ready for payload bytes or an exception. readHead and readN consume only the handshake's
 * bytes, which leaves any later bytes on the stream for the caller.
 */
package win.nextbit.anynetgo.shared.tunnel

import java.io.IOException
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Base64

/** Opens TCP connections to `host:port`, directly or through an HTTP (CONNECT) or SOCKS5 proxy; blocking. */
object ProxyDial {
    /** A handshake with the proxy failed (the proxy itself was reached). */
    class HandshakeException(message: String) : IOException(message)

    fun direct(host: String, port: Int, timeoutMs: Int): Socket = open(host, port, timeoutMs)

    /** Through the HTTP proxy at [proxyHost]:[proxyPort] with `CONNECT`; Basic auth when [user] is set. */
    fun http(proxyHost: String, proxyPort: Int, host: String, port: Int, timeoutMs: Int, user: String = "", pass: String = ""): Socket =
        open(proxyHost, proxyPort, timeoutMs).withClose { s ->
            val auth = if (user.isEmpty()) "" else
                "Proxy-Authorization: Basic ${Base64.getEncoder().encodeToString("$user:$pass".toByteArray())}\r\n"
            s.getOutputStream().apply { write("CONNECT $host:$port HTTP/1.1\r\nHost: $host:$port\r\n$auth\r\n".toByteArray()); flush() }
            /**
             * Takes the second word of the status line, so "HTTP/1.1 200 Connection established"
             * gives 200; a line with no space gives null, which fails the check below.
             */
            val status = readHead(s.getInputStream()).substringBefore("\r\n").split(" ").getOrNull(1)
            if (status != "200") throw HandshakeException("CONNECT $host:$port answered $status")
        }

    /** Through the SOCKS5 proxy at [proxyHost]:[proxyPort]; username/password auth when [user] is set. */
    fun socks5(proxyHost: String, proxyPort: Int, host: String, port: Int, timeoutMs: Int, user: String = "", pass: String = ""): Socket =
        open(proxyHost, proxyPort, timeoutMs).withClose { s ->
            val out = s.getOutputStream()
            val input = s.getInputStream()
            // Without a user only one method is offered, with a user two are offered; the proxy's
            // pick arrives in the second greeting byte, and only 0 or 2 let the handshake go on.
            out.write(if (user.isEmpty()) byteArrayOf(5, 1, 0) else byteArrayOf(5, 2, 0, 2)); out.flush()
            val greeting = input.readN(2)
            when (greeting[1].toInt() and 0xff) {
                0 -> {}
                2 -> {
                    val u = user.toByteArray(); val p = pass.toByteArray()
                    out.write(byteArrayOf(1, u.size.toByte()) + u + byteArrayOf(p.size.toByte()) + p); out.flush()
                    if (input.readN(2)[1].toInt() != 0) throw HandshakeException("SOCKS5 authentication failed")
                }
                else -> throw HandshakeException("SOCKS5 proxy accepts no offered method")
            }
            val name = host.toByteArray()
            // Connects by host name, so the proxy does the resolving; the port is sent high byte
            // first, so 8388 goes out as 32, 196.
            out.write(byteArrayOf(5, 1, 0, 3, name.size.toByte()) + name + byteArrayOf((port shr 8).toByte(), port.toByte())); out.flush()
            val reply = input.readN(4)
            if (reply[1].toInt() != 0) throw HandshakeException("SOCKS5 connect failed: ${reply[1]}")
            // Consumes the bound address so that the stream starts at tunnelled data: 4 bytes, a
            // length-prefixed name or 16 bytes, each followed by 2 port bytes.
            when (reply[3].toInt()) { // bound address, then port
                1 -> input.readN(4 + 2)
                3 -> input.readN((input.readN(1)[0].toInt() and 0xff) + 2)
                4 -> input.readN(16 + 2)
            }
        }

    /** Milliseconds (at least 1) a TCP connect to [host]:[port] took; null if it failed. */
    fun timedConnect(host: String, port: Int, timeoutMs: Int): Int? {
        val t0 = System.nanoTime()
        // The time includes resolving the host and closing the socket; any failure maps to null.
        return runCatching { open(host, port, timeoutMs).close() }.map { elapsedMs(t0) }.getOrNull()
    }

    /**
     * Rounds up to whole milliseconds: 1,500,000 ns gives 2, while 0 ns gives 0, which is raised
     * to 1.
     */
    fun elapsedMs(since: Long): Int = ((System.nanoTime() - since + 999_999) / 1_000_000).toInt().coerceAtLeast(1)

    /** The response head up to the blank line. */
    fun readHead(input: InputStream): String {
        val sb = StringBuilder()
        // Reads one byte at a time so nothing past the blank line is taken off the socket; each
        // byte maps to one char, which fits the ASCII head.
        while (!sb.endsWith("\r\n\r\n")) {
            val b = input.read()
            // End of stream, or a head longer than 65536 chars, aborts the read instead of letting
            // it run forever.
            if (b < 0 || sb.length > 65536) throw IOException("connection closed before the response head")
            sb.append(b.toChar())
        }
        return sb.toString()
    }

    /**
     * The read timeout is set before connecting, so every later handshake read is also bounded by
     * timeoutMs.
     */
    private fun open(host: String, port: Int, timeoutMs: Int): Socket =
        Socket().withClose { it.soTimeout = timeoutMs; it.connect(InetSocketAddress(host, port), timeoutMs) }

    private inline fun Socket.withClose(handshake: (Socket) -> Unit): Socket =
        try { handshake(this); this } catch (e: Exception) { close(); throw e }

    private fun InputStream.readN(n: Int): ByteArray =
        readNBytes(n).also { if (it.size < n) throw IOException("connection closed during the handshake") }
}
