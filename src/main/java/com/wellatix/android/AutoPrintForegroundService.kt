/*
 * Runs as a foreground service that polls the shop's backend every few seconds. It prints each new
 * order of the configured store once, and it stops itself when the stored background config is no
 * longer usable. onStartCommand shows the ongoing notification and launches a single pollLoop on
 * an IO scope. Each pass rereads BackgroundConfigStore and calls poll, which builds a fresh
 * Backend and fetches orders created after this instance's start instant, then each order's items,
 * its city name and, when needed, the store row. It then hands ESC/POS bytes to print for the
 * caixa and/or cozinha printer. The printed ids and the start instant live only as long as this
 * instance, and onDestroy cancels the scope, which ends the loop.
 */
package com.wellatix.android

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Impressão automática em segundo plano: enquanto a config de BackgroundConfigStore for
 * utilizável, busca no backend os pedidos novos da loja e imprime cada um uma vez, no caixa e/ou
 * na cozinha.
 */
class AutoPrintForegroundService : Service() {

    /**
     * SupervisorJob keeps one failed child from cancelling the whole scope, and Dispatchers.IO is
     * needed because request blocks on HttpURLConnection.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Prevents a second poll loop when onStartCommand runs again on the same instance, for example
     * after a further start() call.
     */
    private var started = false
    /** Orders created before the service started are not printed. */
    private val since = Instant.now().toString()
    /**
     * Holds the order ids this instance has already handled. It is kept in memory only, so a
     * recreated service starts with it empty.
     */
    private val printed = mutableSetOf<String>()
    /**
     * ignoreUnknownKeys lets backend rows carry columns that OrderRow and OrderItemRow don't
     * declare without decoding failing.
     */
    private val json = Json { ignoreUnknownKeys = true }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val manager = getSystemService(NotificationManager::class.java)
        manager?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Impressão automática", NotificationManager.IMPORTANCE_LOW)
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Impressão automática ativa")
            .setContentText("Os pedidos novos saem na impressora.")
            .setOngoing(true)
            .build()
        // Runs on every command because ContextCompat.startForegroundService in start() requires
        // the service to enter the foreground promptly after each start.
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        if (!started) {
            started = true
            scope.launch { pollLoop() }
        }
        // START_STICKY lets the system recreate the service after killing it. The new instance
        // gets a new since and an empty printed set.
        return START_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Rereading the config on every pass makes a change saved from the page take effect within one
     * interval. An unusable config calls stopSelf and returns, and the resulting onDestroy cancels
     * the scope. Any exception from a pass, whether HTTP check, decoding or token refresh, is only
     * logged, and the next pass tries again.
     */
    private suspend fun pollLoop() {
        while (scope.isActive) {
            try {
                val config = BackgroundConfigStore.get(this)
                if (!config.isUsable) {
                    stopSelf()
                    return
                }
                poll(config)
            } catch (e: Exception) {
                Log.w(TAG, "Falha ao buscar pedidos", e)
            }
            // Placed outside the try, so a failing pass still waits POLL_INTERVAL_MS instead of
            // hammering the backend at once.
            delay(POLL_INTERVAL_MS)
        }
    }

    /**
     * Orders are asked for sorted by created_at ascending, so tickets come out in creation order.
     * The query reads store_id=eq.s1&created_at=gt.<encoded instant>&order=created_at.asc.
     */
    private suspend fun poll(start: BackgroundConfig) {
        val backend = Backend(start)
        val orders = backend.rows(
            "orders", "store_id" to "eq.${start.storeId}", "created_at" to "gt.$since", "order" to "created_at.asc"
        )
        for (row in orders) {
            val order = json.decodeFromJsonElement(OrderRow.serializer(), row)
            // Because since never moves, every pass returns every order created since start, and
            // this set alone keeps a ticket from repeating.
            if (order.id in printed) continue
            // The select value pulls each item with its nested add-on rows in one request.
            val items = backend.rows("order_items", "order_id" to "eq.${order.id}", "select" to "*,order_item_add_ons(*)")
                .map { json.decodeFromJsonElement(OrderItemRow.serializer(), it) }
            // Without a city_id, a matching city row or a name, cityName stays null.
            val cityName = order.city_id?.let { id ->
                backend.rows("cities", "id" to "eq.$id").firstOrNull()?.get("name")?.jsonPrimitive?.contentOrNull
            }
            // Read from backend rather than start because a token refresh during the fetches above
            // replaces Backend.config.
            val config = backend.config
            // The store is fetched only when caixa printing and the PIX-on-comanda flag are both
            // on and the order isn't paid. A status of null fetches it. "paid" leaves store null,
            // so no footer is added.
            val store = if (config.autoprint && config.printPixQrOnComanda && order.mp_split_status != "paid")
                backend.rows("stores", "id" to "eq.${config.storeId}").firstOrNull() else null
            // Marked once its data is in: a failed fetch is tried again next poll, a ticket never twice.
            printed.add(order.id)
            if (config.autoprint) {
                val pixCode = store?.get("pix_code")?.jsonPrimitive?.contentOrNull
                val pixKey = store?.get("pix_key")?.jsonPrimitive?.contentOrNull
                // A missing or blank pix_code means no footer. pixKey may still be null when a
                // footer is printed.
                val withPix = !pixCode.isNullOrBlank()
                // With a footer, the main ticket skips its cut, so the single cut from cutBytes
                // lands after the QR footer.
                var bytes = EscPosBuilder.build(order, items, config.storeName, config.width, cityName, skipCut = withPix)
                    .toByteArray(Charsets.ISO_8859_1)
                if (withPix) bytes += EscPosBuilder.buildPixFooterBytes(pixCode!!, pixKey, config.width) + EscPosRaster.cutBytes()
                print(PrinterRole.CAIXA, order.id, bytes)
            }
            // The kitchen ticket uses kitchenWidth and never gets the PIX footer, and both roles
            // can print the same order.
            if (config.kitchenAutoPrint) {
                val bytes = EscPosBuilder.build(order, items, config.storeName, config.kitchenWidth, cityName)
                print(PrinterRole.COZINHA, order.id, bytes.toByteArray(Charsets.ISO_8859_1))
            }
        }
    }

    /** Sends to the role's printer only when its printing is enabled and it has a channel. */
    private suspend fun print(role: PrinterRole, orderId: String, bytes: ByteArray) {
        // Read per ticket, so a printer setting saved on the config screen applies to the next
        // order without a restart.
        val printer = PrinterConfigStore.get(this, role)
        if (!printer.enabled) return
        val result = when (printer.channel) {
            PrinterChannel.REDE -> PrintTransport.sendNetwork(printer.ip, printer.port, bytes)
            PrinterChannel.BLUETOOTH -> PrintTransport.sendBluetooth(printer.macAddress, bytes)
            // NONE returns before any send and logs nothing.
            PrinterChannel.NONE -> return
        }
        // A failed send is only logged. The id is already in printed, so that ticket is not
        // retried.
        if (!result.ok) Log.w(TAG, "Pedido $orderId não saiu em ${role.label}: ${result.kind} ${result.message}")
    }

    /** The shop's backend (Supabase REST); a refused access token is renewed once and stored. */
    private inner class Backend(var config: BackgroundConfig) {

        /**
         * Keys are joined as they stand and values are URL-encoded, so "*,order_item_add_ons(*)"
         * is sent as "*%2Corder_item_add_ons%28*%29". A 401 triggers one refresh and one retry.
         * Any other non-2xx answer, or a second failure, throws IllegalStateException and aborts
         * the rest of the pass. The body must be a JSON array of objects, or parsing throws.
         */
        suspend fun rows(table: String, vararg params: Pair<String, String>): List<JsonObject> {
            val query = params.joinToString("&") { (k, v) -> "$k=" + URLEncoder.encode(v, "UTF-8") }
            val path = "/rest/v1/$table?$query"
            var response = request(path, null)
            if (response.first == 401 && refresh()) response = request(path, null)
            val (code, body) = response
            check(code in 200..299) { "GET $table: HTTP $code $body" }
            return json.parseToJsonElement(body).jsonArray.map { it.jsonObject }
        }

        /**
         * With a blank refresh token it returns false without any request. On a non-2xx answer it
         * returns false, and rows then fails on the original 401. A success replaces both tokens,
         * and getValue throws NoSuchElementException if either key is absent.
         */
        private suspend fun refresh(): Boolean {
            if (config.refreshToken.isBlank()) return false
            val body = buildJsonObject { put("refresh_token", config.refreshToken) }.toString()
            val (code, answer) = request("/auth/v1/token?grant_type=refresh_token", body)
            if (code !in 200..299) {
                Log.w(TAG, "Renovação do token recusada: HTTP $code")
                return false
            }
            val tokens = json.parseToJsonElement(answer).jsonObject
            config = config.copy(
                accessToken = tokens.getValue("access_token").jsonPrimitive.content,
                refreshToken = tokens.getValue("refresh_token").jsonPrimitive.content,
            )
            // Saved because this Backend, and the config it holds, is discarded after the current
            // pass.
            BackgroundConfigStore.save(this@AutoPrintForegroundService, config)
            return true
        }

        /** [path] is under the backend's URL. */
        private fun request(path: String, postBody: String?): Pair<Int, String> {
            // trimEnd keeps the path from doubling a slash: a base ending in "/" plus
            // "/rest/v1/orders?..." still yields a single slash.
            val connection = URL(config.supabaseUrl.trimEnd('/') + path).openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = HTTP_TIMEOUT_MS
                connection.readTimeout = HTTP_TIMEOUT_MS
                connection.setRequestProperty("apikey", config.supabaseAnonKey)
                // Taken from the current config, so the retry after refresh carries the renewed
                // access token.
                connection.setRequestProperty("Authorization", "Bearer ${config.accessToken}")
                // Only a body makes the request a POST. Otherwise HttpURLConnection defaults to
                // GET.
                if (postBody != null) {
                    connection.requestMethod = "POST"
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.outputStream.use { it.write(postBody.toByteArray()) }
                }
                val code = connection.responseCode
                // Error answers, code 400 and up, carry their body in errorStream, which can be
                // null. In that case an empty body is returned.
                val stream = if (code < 400) connection.inputStream else connection.errorStream
                return code to (stream?.use { it.readBytes().toString(Charsets.UTF_8) } ?: "")
            } finally {
                // The finally block disconnects both after a normal return and when connecting or
                // reading throws.
                connection.disconnect()
            }
        }
    }

    companion object {
        private const val TAG = "AutoPrintService"
        private const val CHANNEL_ID = "auto_print"
        private const val NOTIFICATION_ID = 4203
        /**
         * The interval is counted from the end of a pass, so a slow pass widens the gap between
         * two fetches.
         */
        private const val POLL_INTERVAL_MS = 3_000L
        /**
         * Applies separately to connecting and to each read, so one request can take more than 10
         * s in total.
         */
        private const val HTTP_TIMEOUT_MS = 10_000

        /**
         * startForegroundService obliges the service to call startForeground soon after, which
         * onStartCommand does.
         */
        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, AutoPrintForegroundService::class.java))
        }

        /**
         * stopService leads to onDestroy, whose scope cancel ends the poll loop.
         */
        fun stop(context: Context) {
            context.stopService(Intent(context, AutoPrintForegroundService::class.java))
        }
    }
}
