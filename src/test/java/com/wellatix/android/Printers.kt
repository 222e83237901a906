package com.wellatix.android

import androidx.test.core.app.ApplicationProvider
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking

/** A network printer: a TCP listener on 127.0.0.1 that keeps what each connection sent. */
class TcpPrinter : AutoCloseable {
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    val port: Int get() = server.localPort
    private val tickets = LinkedBlockingQueue<ByteArray>()

    init {
        thread(isDaemon = true) {
            while (!server.isClosed) try {
                server.accept().use { s -> s.getInputStream().readBytes().takeIf { it.isNotEmpty() }?.let(tickets::add) }
            } catch (_: IOException) {
            }
        }
    }

    fun next(timeoutMs: Long = 10_000): ByteArray? = tickets.poll(timeoutMs, TimeUnit.MILLISECONDS)

    override fun close() = server.close()
}

/** A port on 127.0.0.1 where nothing listens. */
fun closedPort(): Int = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }

/** Stores a role's printer as the settings screen does; the store outlives a test, so each test sets its roles. */
fun saveRole(role: PrinterRole, config: RolePrinterConfig) = runBlocking {
    PrinterConfigStore.save(ApplicationProvider.getApplicationContext(), role, config)
}

fun rede(port: Int, enabled: Boolean = true) = RolePrinterConfig(PrinterChannel.REDE, "127.0.0.1", port, enabled = enabled)
