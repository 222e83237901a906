package com.wellatix.android

import android.content.Context
import android.content.Intent

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlinx.coroutines.runBlocking

/**
 * Plugin nativo que o app Capacitor usa pra mandar impressão pra
 * impressora térmica pela rede local (TCP/IP) ou pelo Bluetooth.
 */
@CapacitorPlugin(name = "WellatixPrint")
class WellatixPrintPlugin : Plugin() {

    /**
     * Pool compartilhado pra rodar as operações de rede/bluetooth em
     * background. Nunca recriamos um por chamada — o Timer do health-check
     * (ver abaixo) também despacha o trabalho por aqui.
     */
    private val ioExecutor: ExecutorService = Executors.newCachedThreadPool()

    /** Timer do health-check periódico, se estiver ligado. */
    private var healthTimer: Timer? = null

    /**
     * The timer is cancelled first so it stops feeding the pool. shutdownNow() then interrupts
     * running tasks, which reach the InterruptedException branch in safeExecute.
     */
    override fun handleOnDestroy() {
        super.handleOnDestroy()
        healthTimer?.cancel()
        ioExecutor.shutdownNow()
    }

    /**
     * Roda um bloco de trabalho de I/O (rede/Bluetooth) num thread de
     * background, sem bloquear a main thread do Capacitor/WebView.
     * Erros inesperados rejeitam a [call] (quando há uma) em vez de derrubar o plugin.
     */
    private fun safeExecute(call: PluginCall? = null, block: () -> Unit) {
        ioExecutor.execute {
            try {
                block()
            } catch (e: InterruptedException) {
                // Restores the interrupt flag that catching the exception cleared, so the pool
                // thread can still see the shutdown.
                Thread.currentThread().interrupt()
            } catch (e: Exception) {
                // Erro inesperado — a Promise recebe o erro em vez de ficar pendurada; evita crashar o plugin.
                call?.reject(e.message ?: e.toString(), e)
            }
        }
    }

    /**
     * Anexa o bloco de QR Pix ao corpo ESC/POS quando há `pixQr` (+ `pixKey`
     * pro rodapé). Sem `pixQr` devolve o corpo puro.
     */
    private fun buildBytesWithOptionalQr(text: String, pixQr: String?, pixKey: String?, width: String): ByteArray {
        // ISO-8859-1 maps every char to one byte. Characters outside Latin-1 become '?'.
        var bytes = text.toByteArray(Charsets.ISO_8859_1)
        if (!pixQr.isNullOrBlank()) {
            try {
                // The cut is only appended when there is a pixQr. It goes after the footer, and on
                // failure it is added on its own, so the ticket still gets cut.
                bytes = bytes + EscPosBuilder.buildPixFooterBytes(pixQr, pixKey, width) + EscPosRaster.cutBytes()
            } catch (e: Exception) {
                // QR falhou — comprovante sai sem o QR, mas não perde o pedido.
                bytes += EscPosRaster.cutBytes()
            }
        }
        return bytes
    }

    /**
     * Imprime um texto cru já formatado. Com `role` ("caixa" ou "cozinha")
     * o plugin usa a config salva pra aquele papel e decide se e onde
     * imprimir. Sem `role`, usa os params explícitos (channel/ip/port/macAddress).
     */
    @PluginMethod
    fun printRaw(call: PluginCall) {
        val text = call.getString("text")
        if (text.isNullOrEmpty()) {
            call.reject("Faltou o parâmetro 'text'.")
            return
        }

        val pixQr = call.getString("pixQr")
        val pixKey = call.getString("pixKey")
        // Same default width as the other print methods.
        val width = call.getString("width") ?: "58"
        val bytes = buildBytesWithOptionalQr(text, pixQr, pixKey, width)

        val role = call.getString("role")
        safeExecute(call) {
            val result = if (role != null) sendGuardedByRole(role, bytes)
                         else sendExplicitTarget(call, bytes)
            // "role" is added only on the role path, so explicit-target results have no role key.
            if (role != null) result.put("role", role)
            notifyListeners("printStatus", result)
            // Resolved on the UI thread, while notifyListeners above runs on the pool thread.
            activity.runOnUiThread { call.resolve(result) }
        }
    }

    /**
     * Imprime APENAS o QR Pix num cupom curto (cabeçalho com loja, valor e
     * chave Pix + QR + rodapé), usando a config salva do papel pedido.
     */
    @PluginMethod
    fun printPixQrOnly(call: PluginCall) {
        val roleKey = call.getString("role") ?: "caixa"
        val storeName = call.getString("storeName") ?: "Loja"
        // cents comes in as Int, so the largest value is 2_147_483_647 cents. A missing value
        // prints as 0.
        val cents = (call.getInt("cents", 0) ?: 0).toLong()
        val pixKey = call.getString("pixKey") ?: ""
        val pixString = call.getString("pixString")
        if (pixString.isNullOrBlank()) {
            call.reject("Faltou o parâmetro 'pixString'.")
            return
        }

        safeExecute(call) {
            // An unknown key gives invalid-role without reading any config.
            val role = PrinterRole.entries.firstOrNull { it.key == roleKey }
            val config = if (role != null) runBlocking { PrinterConfigStore.get(context, role) } else null
            val result = when {
                role == null -> errorResult("invalid-role", "Papel inválido: $roleKey")
                // Covers both a missing config and printing turned off. Both give
                // "printing-disabled", so the channel is only checked in the else branch.
                config == null || !config.enabled || config.channel == PrinterChannel.NONE ->
                    errorResult("printing-disabled", "Impressão desligada ou não configurada pra este papel.")
                else -> {
                    val width = call.getString("width") ?: "58"
                    val headerTxt = EscPosBuilder.buildPixTicket(storeName, cents, pixKey, width)
                    val bytes = headerTxt.toByteArray(Charsets.ISO_8859_1)
                    // If the QR can't be built, it becomes zero bytes and the ticket still goes
                    // out with its header and footer.
                    val qrBytes = try {
                        EscPosRaster.qrCodeBytes(pixString)
                    } catch (e: Exception) {
                        ByteArray(0)
                    }
                    val footerTxt = EscPosBuilder.buildPixTicketFooter(pixKey, width)
                    val footer = footerTxt.toByteArray(Charsets.ISO_8859_1)
                    // The order is header, QR, footer. No cut bytes are appended here.
                    val allBytes = bytes + qrBytes + footer
                    when (config.channel) {
                        PrinterChannel.REDE -> toJSObject(PrintTransport.sendNetwork(config.ip, config.port, allBytes))
                        PrinterChannel.BLUETOOTH -> toJSObject(PrintTransport.sendBluetooth(config.macAddress, allBytes))
                        // Never reached, because the outer when already returned for NONE. The
                        // branch only keeps the when exhaustive.
                        PrinterChannel.NONE -> errorResult("not-configured", "")
                    }
                }
            }
            activity.runOnUiThread { call.resolve(result) }
        }
    }

    /**
     * Imprime um texto curto de teste. Com `role`: usa o canal já salvo
     * pra aquele papel. SEM `role`: usa o canal/alvo passado na hora.
     */
    @PluginMethod
    fun testPrint(call: PluginCall) {
        val text = "Teste de impressao - Wellatix\n\nCanal OK.\n\n\n\n"
        val bytes = text.toByteArray(Charsets.ISO_8859_1)
        val role = call.getString("role")
        safeExecute(call) {
            val result = if (role != null) {
                val r = PrinterRole.entries.firstOrNull { it.key == role }
                val config = r?.let { runBlocking { PrinterConfigStore.get(context, it) } }
                when {
                    r == null -> errorResult("invalid-role", "Papel inválido: $role")
                    // Unlike sendGuardedByRole, config.enabled is not checked here, so a test
                    // still prints on a role whose printing is turned off.
                    config == null || config.channel == PrinterChannel.NONE ->
                        errorResult("not-configured", "Nenhuma impressora configurada pra este papel (${r.label}).")
                    config.channel == PrinterChannel.REDE ->
                        toJSObject(PrintTransport.sendNetwork(config.ip, config.port, bytes))
                    else ->
                        toJSObject(PrintTransport.sendBluetooth(config.macAddress, bytes))
                }
            } else {
                sendExplicitTarget(call, bytes)
            }
            // isTest is set on every result, errors included.
            result.put("isTest", true)
            if (role != null) result.put("role", role)
            notifyListeners("printStatus", result)
            activity.runOnUiThread { call.resolve(result) }
        }
    }

    /**
     * Envio guardado pelo papel: lê a config salva, recusa se a impressão
     * estiver desligada pra aquele papel ou se o papel não tiver canal
     * configurado, e só então despacha.
     */
    private fun sendGuardedByRole(roleKey: String, bytes: ByteArray): JSObject {
        val role = PrinterRole.entries.firstOrNull { it.key == roleKey }
            ?: return errorResult("invalid-role", "Papel inválido: $roleKey")
        // runBlocking only blocks the pool thread this runs on, never the main thread.
        val config = runBlocking { PrinterConfigStore.get(context, role) }
        if (!config.enabled) {
            return errorResult(
                "printing-disabled",
                "Impressão desligada pra este papel (${role.label}) — habilite nas configurações do app.",
            )
        }
        return when (config.channel) {
            PrinterChannel.REDE -> toJSObject(PrintTransport.sendNetwork(config.ip, config.port, bytes))
            PrinterChannel.BLUETOOTH -> toJSObject(PrintTransport.sendBluetooth(config.macAddress, bytes))
            PrinterChannel.NONE -> errorResult("not-configured", "Nenhuma impressora configurada pra este papel (${role.label}).")
        }
    }

    /**
     * Destino explícito (sem papel): usa o canal/alvo passado na hora.
     */
    private fun sendExplicitTarget(call: PluginCall, bytes: ByteArray): JSObject {
        val channel = call.getString("channel")
        return when (channel) {
            "rede" -> {
                val ip = call.getString("ip")
                    ?: return errorResult("missing-target", "Faltou o parâmetro 'ip'.")
                // With no port given, 9100 is used.
                val port = call.getInt("port", PrintTransport.DEFAULT_PORT) ?: PrintTransport.DEFAULT_PORT
                toJSObject(PrintTransport.sendNetwork(ip, port, bytes))
            }
            "bluetooth" -> {
                val macAddress = call.getString("macAddress")
                    ?: return errorResult("missing-target", "Faltou o parâmetro 'macAddress'.")
                toJSObject(PrintTransport.sendBluetooth(macAddress, bytes))
            }
            else -> errorResult("invalid-channel", "Canal inválido: $channel")
        }
    }

    /**
     * Checagem de disponibilidade de uma impressora, sem imprimir nada,
     * pelo canal/alvo explícito passado na chamada.
     */
    @PluginMethod
    fun checkHealth(call: PluginCall) {
        safeExecute(call) {
            val result = probeHealth(call)
            activity.runOnUiThread { call.resolve(result) }
        }
    }

    private fun probeHealth(call: PluginCall): JSObject {
        val channel = call.getString("channel")
        val result = when (channel) {
            "rede" -> {
                // A missing ip or macAddress is passed on as "". PrintTransport decides what alive
                // means for it.
                val ip = call.getString("ip") ?: ""
                val port = call.getInt("port", PrintTransport.DEFAULT_PORT) ?: PrintTransport.DEFAULT_PORT
                PrintTransport.probeNetworkHealth(ip, port)
            }
            "bluetooth" -> {
                val macAddress = call.getString("macAddress") ?: ""
                PrintTransport.probeBluetoothHealth(macAddress)
            }
            else -> PrintTransport.HealthResult(false, "Canal inválido: $channel")
        }
        return JSObject().apply {
            put("alive", result.alive)
            if (result.message != null) put("message", result.message)
        }
    }

    @PluginMethod
    fun checkAllHealth(call: PluginCall) {
        safeExecute(call) {
            val out = JSObject()
            // The result has one entry per PrinterRole key, in the same shape the roles poll
            // emits.
            for (role in PrinterRole.entries) out.put(role.key, probeRoleHealth(role))
            activity.runOnUiThread { call.resolve(out) }
        }
    }

    /**
     * Polling por papel: a cada `intervalMs` checa a impressora de cada
     * papel e emite `healthChange` com um item por chave de papel.
     * Uma falha num papel não derruba os outros nem o timer.
     */
    @PluginMethod
    fun startHealthPollingRoles(call: PluginCall) {
        // startHealthPolling and startHealthPollingRoles share healthTimer, so starting either one
        // stops whichever poll was running.
        healthTimer?.cancel()
        val intervalMs = (call.getInt("intervalMs", DEFAULT_HEALTH_POLL_MS.toInt()) ?: DEFAULT_HEALTH_POLL_MS.toInt()).toLong()
        healthTimer = Timer().apply {
            // intervalMs must be greater than zero, or scheduleAtFixedRate throws
            // IllegalArgumentException. The first tick runs right away (delay 0).
            scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    // The TimerTask only hands work to the pool, so a slow probe never holds the
                    // Timer thread. The pool is cached, so when a round takes longer than
                    // intervalMs the rounds overlap instead of queueing.
                    safeExecute {
                        val out = JSObject()
                        for (role in PrinterRole.entries) out.put(role.key, probeRoleHealth(role))
                        notifyListeners("healthChange", out)
                    }
                }
            }, 0L, intervalMs)
        }
        call.resolve()
    }

    @PluginMethod
    fun stopHealthPollingRoles(call: PluginCall) {
        // This also stops a poll started by startHealthPolling, since both use healthTimer.
        healthTimer?.cancel()
        healthTimer = null
        call.resolve()
    }

    /**
     * Never throws. Any failure, including reading the config, is reported as configured=false,
     * alive=false.
     */
    private fun probeRoleHealth(role: PrinterRole): JSObject {
        return try {
            val config = runBlocking { PrinterConfigStore.get(context, role) }
            val item = JSObject()
            // A role without a channel gets no "enabled" key, only configured and alive.
            if (config.channel == PrinterChannel.NONE) {
                item.put("configured", false)
                item.put("alive", false)
                return item
            }
            item.put("configured", true)
            item.put("enabled", config.enabled)
            val result = when (config.channel) {
                PrinterChannel.REDE -> PrintTransport.probeNetworkHealth(config.ip, config.port)
                PrinterChannel.BLUETOOTH -> PrintTransport.probeBluetoothHealth(config.macAddress)
                // Never reached, because NONE returned earlier. The branch only keeps the when
                // exhaustive.
                PrinterChannel.NONE -> PrintTransport.HealthResult(false)
            }
            item.put("alive", result.alive)
            if (result.message != null) item.put("message", result.message)
            item
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
            JSObject().apply { put("configured", false); put("alive", false) }
        } catch (e: Exception) {
            JSObject().apply { put("configured", false); put("alive", false) }
        }
    }

    /**
     * Diz se a impressora do caixa aponta pro MESMO destino da cozinha
     * (mesmo IP+porta de rede, ou mesmo MAC de Bluetooth).
     */
    @PluginMethod
    fun rolesSameTarget(call: PluginCall) {
        // These two runBlocking calls run on the plugin call's thread, not on the pool.
        val caixa = runBlocking { PrinterConfigStore.get(context, PrinterRole.CAIXA) }
        val cozinha = runBlocking { PrinterConfigStore.get(context, PrinterRole.COZINHA) }
        val same = when {
            // When both roles are NONE the answer is false, not true.
            caixa.channel == PrinterChannel.NONE || caixa.channel != cozinha.channel -> false
            caixa.channel == PrinterChannel.REDE -> caixa.ip == cozinha.ip && caixa.port == cozinha.port
            caixa.channel == PrinterChannel.BLUETOOTH -> caixa.macAddress == cozinha.macAddress
            else -> false
        }
        call.resolve(JSObject().apply { put("same", same) })
    }

    /**
     * Liga o polling periódico de saúde. Emite `healthChange` (com o mesmo
     * shape de checkHealth) a cada `intervalMs`, uma checagem por tarefa —
     * uma falha não derruba a próxima tarefa nem o timer.
     */
    @PluginMethod
    fun startHealthPolling(call: PluginCall) {
        healthTimer?.cancel()
        val intervalMs = (call.getInt("intervalMs", DEFAULT_HEALTH_POLL_MS.toInt()) ?: DEFAULT_HEALTH_POLL_MS.toInt()).toLong()
        healthTimer = Timer().apply {
            scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    safeExecute {
                        // Every tick reads channel/ip/port/macAddress from the original call, even
                        // after it was resolved.
                        notifyListeners("healthChange", probeHealth(call))
                    }
                }
            }, 0L, intervalMs)
        }
        call.resolve()
    }

    @PluginMethod
    fun stopHealthPolling(call: PluginCall) {
        healthTimer?.cancel()
        healthTimer = null
        call.resolve()
    }

    /**
     * Comparação de destino feita no nativo: `same: true` quando os dois
     * destinos apontam pro mesmo cano físico (mesmo IP+porta de rede, ou
     * mesmo MAC de Bluetooth).
     */
    @PluginMethod
    fun sameTarget(call: PluginCall) {
        val a = call.getObject("a")
        val b = call.getObject("b")
        val result = JSObject().apply { put("same", targetsEqual(a, b)) }
        call.resolve(result)
    }

    private fun targetsEqual(a: JSObject?, b: JSObject?): Boolean {
        // With either object missing, the targets are never the same.
        if (a == null || b == null) return false
        // When channel is missing on both sides they match as "", but the else branch still
        // returns false.
        val channelA = a.optString("channel", "")
        val channelB = b.optString("channel", "")
        if (channelA != channelB) return false
        return when (channelA) {
            "rede" -> a.optString("ip", "") == b.optString("ip", "") &&
                a.optInt("port", PrintTransport.DEFAULT_PORT) == b.optInt("port", PrintTransport.DEFAULT_PORT)
            "bluetooth" -> a.optString("macAddress", "") == b.optString("macAddress", "")
            else -> false
        }
    }

    /**
     * Grava a config necessária pro auto-imprime rodar em segundo plano
     * e liga ou para o serviço conforme a config.
     */
    @PluginMethod
    fun syncBackgroundConfig(call: PluginCall) {
        // Missing strings become "" and flags become false. config.isUsable alone decides whether
        // the service runs.
        val config = BackgroundConfig(
            supabaseUrl = call.getString("supabaseUrl") ?: "",
            supabaseAnonKey = call.getString("supabaseAnonKey") ?: "",
            accessToken = call.getString("accessToken") ?: "",
            refreshToken = call.getString("refreshToken") ?: "",
            storeId = call.getString("storeId") ?: "",
            storeName = call.getString("storeName") ?: "",
            width = call.getString("width") ?: "58",
            kitchenWidth = call.getString("kitchenWidth") ?: "58",
            autoprint = call.getBoolean("autoprint", false) ?: false,
            kitchenAutoPrint = call.getBoolean("kitchenAutoPrint", false) ?: false,
            printPixQrOnComanda = call.getBoolean("printPixQrOnComanda", false) ?: false,
        )
        safeExecute(call) {
            runBlocking { BackgroundConfigStore.save(context, config) }
            // Só liga o serviço se a config estiver utilizável; senão para.
            activity.runOnUiThread {
                if (config.isUsable) AutoPrintForegroundService.start(context)
                else AutoPrintForegroundService.stop(context)
                call.resolve()
            }
        }
    }

    /** Abre a tela nativa de configuração de impressoras. */
    @PluginMethod
    fun openPrinterConfig(call: PluginCall) {
        activity.runOnUiThread {
            activity.startActivity(Intent(activity, ConfigActivity::class.java))
        }
        // Resolves before the posted startActivity runs.
        call.resolve()
    }

    /** Para o serviço em segundo plano. */
    @PluginMethod
    fun stopBackgroundService(call: PluginCall) {
        AutoPrintForegroundService.stop(context)
        call.resolve()
    }

    /**
     * Salva o subdomínio da loja e a URL de boot pendente e recria a
     * Activity logo depois de resolver a chamada.
     */
    @PluginMethod
    fun bootstrapNativeLogin(call: PluginCall) {
        val relative = call.getString("url")
        val subdomain = call.getString("subdomain")
        if (relative.isNullOrBlank() || subdomain.isNullOrBlank()) {
            call.reject("Faltou 'url' ou 'subdomain'.")
            return
        }
        context.getSharedPreferences(NativeBoot.PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(NativeBoot.KEY_SUBDOMAIN, subdomain)
            .putString(NativeBoot.KEY_PENDING_BOOT_URL, relative)
            .apply()
        call.resolve()
        // The call is resolved before recreate() so the answer reaches the WebView before the
        // Activity is rebuilt. apply() updates the in-memory prefs at once, so the new Activity
        // sees both keys.
        activity.window.decorView.postDelayed({ activity.recreate() }, 80)
    }

    /** Guarda o subdomínio da loja. */
    @PluginMethod
    fun rememberStoreSubdomain(call: PluginCall) {
        val subdomain = call.getString("subdomain")
        // A blank or missing subdomain is ignored and the call still resolves.
        if (!subdomain.isNullOrBlank()) {
            rememberSubdomain(subdomain)
        }
        call.resolve()
    }

    /**
     * Uses the same prefs file and key as bootstrapNativeLogin.
     */
    private fun rememberSubdomain(subdomain: String) {
        context.getSharedPreferences(NativeBoot.PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(NativeBoot.KEY_SUBDOMAIN, subdomain)
            .apply()
    }

    companion object {
        /** Intervalo padrão do health-poll. */
        private const val DEFAULT_HEALTH_POLL_MS = 15_000L

        /** Converte o SendResult tipado em JSObject pro Promise resolver. */
        private fun toJSObject(result: PrintTransport.SendResult): JSObject {
            return JSObject().apply {
                put("ok", result.ok)
                // kind and message are left out when null, while errorResult always includes both.
                if (result.kind != null) put("kind", result.kind)
                if (result.message != null) put("message", result.message)
            }
        }

        private fun errorResult(kind: String, message: String?): JSObject {
            return JSObject().apply {
                put("ok", false)
                put("kind", kind)
                // A null message is sent as "", so the JS side always gets a string.
                put("message", message ?: "")
            }
        }
    }
}
