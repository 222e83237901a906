/*
 * Sends raw bytes to a printer over TCP or classic Bluetooth SPP, and checks whether a printer is
 * reachable on either transport without sending data. Send calls return a SendResult whose kind is
 * a short error tag, and probes return a HealthResult. Bluetooth sending wraps a single attempt in
 * a fixed retry loop that sleeps the calling thread between tries. The Bluetooth probe runs its
 * blocking connect on a helper thread and gives up after a timeout. Nothing is shared between
 * calls, because each call opens and closes its own socket.
 */
package com.wellatix.android

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import android.util.Log
import java.io.IOException
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.NoRouteToHostException
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Envia bytes para impressoras por dois transportes:
 * REDE (Socket TCP na porta padrão 9100) e BLUETOOTH clássico SPP.
 */
object PrintTransport {
    const val DEFAULT_PORT = 9100

    // UUID do perfil Serial Port (SPP) do Bluetooth.
    val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    /**
     * When ok is false, kind holds one of the tags set in the catch blocks below and message holds
     * the exception message, which may be null.
     */
    data class SendResult(
        val ok: Boolean,
        val kind: String? = null,
        val message: String? = null
    )

    /**
     * The 5000 ms timeout covers only the connect step, and no timeout is set on the write. The
     * specific exception types are caught before the generic Exception, so each one gets its own
     * tag.
     */
    fun sendNetwork(ip: String, port: Int, bytes: ByteArray): SendResult {
        return try {
            // use closes the socket on success and on every exception, before the matching catch
            // block runs.
            Socket().use { socket ->
                socket.connect(InetSocketAddress(ip, port), NETWORK_CONNECT_TIMEOUT_MS)
                socket.getOutputStream().use { out ->
                    out.write(bytes)
                    out.flush()
                }
            }
            SendResult(true)
        } catch (e: ConnectException) {
            SendResult(false, "connection-refused", e.message)
        } catch (e: SocketTimeoutException) {
            SendResult(false, "timeout", e.message)
        } catch (e: NoRouteToHostException) {
            SendResult(false, "host-unreachable", e.message)
        } catch (e: Exception) {
            SendResult(false, "unknown-error", e.message)
        }
    }

    fun sendBluetooth(macAddress: String, bytes: ByteArray): SendResult {
        // This placeholder is returned only if BLUETOOTH_RETRY_ATTEMPTS is zero.
        var lastResult = SendResult(false, "unknown-error", "Nenhuma tentativa executada.")
        // With 3 attempts and a 900 ms delay, a device that never answers costs three connect
        // attempts plus 2 × 900 = 1800 ms of sleep, because there is no sleep after the last
        // failure.
        repeat(BLUETOOTH_RETRY_ATTEMPTS) { index ->
            lastResult = sendBluetoothOnce(macAddress, bytes)
            // Because repeat is inline, this return leaves sendBluetooth itself.
            if (lastResult.ok) return lastResult
            if (index < BLUETOOTH_RETRY_ATTEMPTS - 1) {
                Log.w(
                    "PrintTransport",
                    "Bluetooth: tentativa ${index + 1}/$BLUETOOTH_RETRY_ATTEMPTS falhou (${lastResult.kind}), " +
                        "tentando de novo em ${BLUETOOTH_RETRY_DELAY_MS}ms"
                )
                // This sleep blocks the caller's thread.
                Thread.sleep(BLUETOOTH_RETRY_DELAY_MS)
            }
        }
        return lastResult
    }

    private fun sendBluetoothOnce(macAddress: String, bytes: ByteArray): SendResult {
        // The socket is declared outside try so that finally can close it, and it is still null
        // when an early return happens before the socket is created.
        var socket: BluetoothSocket? = null
        return try {
            val adapter = BluetoothAdapter.getDefaultAdapter()
                ?: return SendResult(false, "no-bluetooth-adapter", "Aparelho sem Bluetooth.")
            if (!adapter.isEnabled) {
                return SendResult(false, "bluetooth-disabled", "Bluetooth desligado.")
            }
            // A malformed MAC address makes getRemoteDevice throw IllegalArgumentException, which
            // ends up as unknown-error.
            val device = adapter.getRemoteDevice(macAddress)
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID)
            socket.connect()
            socket.outputStream.write(bytes)
            socket.outputStream.flush()
            SendResult(true)
        } catch (e: SecurityException) {
            Log.e("PrintTransport", "Bluetooth: SecurityException ao imprimir em $macAddress", e)
            SendResult(false, "permission-denied", e.message)
        } catch (e: IOException) {
            Log.e("PrintTransport", "Bluetooth: IOException ao imprimir em $macAddress", e)
            SendResult(false, "connection-failed", e.message)
        } catch (e: Exception) {
            Log.e("PrintTransport", "Bluetooth: erro desconhecido ao imprimir em $macAddress", e)
            SendResult(false, "unknown-error", e.message)
        } finally {
            try {
                socket?.close()
            } catch (_: Exception) {
                // melhor esforço, mesmo com o socket já em mau estado
            }
        }
    }

    data class HealthResult(
        val alive: Boolean,
        val message: String? = null
    )

    /**
     * Probe rápido: só abre e fecha o socket, sem mandar bytes.
     */
    fun probeNetworkHealth(ip: String, port: Int): HealthResult {
        return try {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(ip, port), HEALTH_CONNECT_TIMEOUT_MS)
            }
            HealthResult(true)
        } catch (e: Exception) {
            HealthResult(false, e.message)
        }
    }

    /**
     * Tenta conectar via SPP com timeout; o connect() bloqueante roda numa
     * thread à parte (ver connectWithTimeout).
     */
    fun probeBluetoothHealth(macAddress: String): HealthResult {
        // Unlike sendBluetoothOnce, this probe does not check isEnabled, and a missing adapter or
        // device collapses into one generic message.
        var socket: BluetoothSocket? = null
        return try {
            val adapter = BluetoothAdapter.getDefaultAdapter()
            val device = adapter?.getRemoteDevice(macAddress)
            socket = device?.createRfcommSocketToServiceRecord(SPP_UUID)
                ?: return HealthResult(false, "Bluetooth indisponível.")
            val connected = connectWithTimeout(socket, BLUETOOTH_HEALTH_TIMEOUT_MS)
            if (connected) HealthResult(true) else HealthResult(false, "timeout")
        } catch (e: Exception) {
            HealthResult(false, e.message)
        } finally {
            try {
                socket?.close()
            } catch (_: Exception) {
                // melhor esforço, mesmo com o socket já em mau estado
            }
        }
    }

    /**
     * Returns true only if connect succeeded within timeoutMs. A late success after the timeout is
     * discarded because the socket has been closed by then.
     */
    private fun connectWithTimeout(socket: BluetoothSocket, timeoutMs: Long): Boolean {
        val connected = AtomicBoolean(false)
        val latch = CountDownLatch(1)
        val thread = Thread {
            try {
                socket.connect()
                connected.set(true)
            } catch (_: Exception) {
                // timeout/erro — o resultado fica registrado abaixo
            } finally {
                // The latch is counted down in finally, so await wakes on success and on failure
                // alike.
                latch.countDown()
            }
        }.apply {
            // Marking the thread as a daemon keeps a connect that is still stuck from holding the
            // process open.
            isDaemon = true
            start()
        }
        val finished = latch.await(timeoutMs, TimeUnit.MILLISECONDS)
        if (!finished) {
            // desiste esperando o handshake; fechar o socket aqui faz o
            // connect() da thread acima lançar e terminar por conta própria.
            try {
                socket.close()
            } catch (_: Exception) {
                // melhor esforço, mesmo com o socket já em mau estado
            }
        }
        // If the thread finished in time but connect threw, connected stays false and the result
        // is false.
        return finished && connected.get()
    }

    /**
     * The TCP timeouts are Int because Socket.connect takes an int, while the Bluetooth values are
     * Long for await and sleep.
     */
    private const val HEALTH_CONNECT_TIMEOUT_MS = 3_000
    private const val NETWORK_CONNECT_TIMEOUT_MS = 5_000
    private const val BLUETOOTH_HEALTH_TIMEOUT_MS = 4_000L
    private const val BLUETOOTH_RETRY_ATTEMPTS = 3
    private const val BLUETOOTH_RETRY_DELAY_MS = 900L
}
