/*
 * Calls each print-plugin method through Page, against a TcpPrinter on 127.0.0.1. Both roles are
 * reset before every test, and the tests check answers, events and the exact bytes received.
 * Failures carry ok false plus a kind in the answer's data. A missing required option instead
 * fails the whole call.
 */
package com.wellatix.android

import android.bluetooth.BluetoothAdapter
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class PluginTest {
    private val printer = TcpPrinter()
    private lateinit var page: Page

    @Before
    fun open() {
        // Both roles are saved with RolePrinterConfig defaults, which the tests below treat as off
        // and without a target.
        saveRole(PrinterRole.CAIXA, RolePrinterConfig())
        saveRole(PrinterRole.COZINHA, RolePrinterConfig())
        page = Page.open()
    }

    @After
    fun close() = printer.close()

    /**
     * Returns only the answer's data object, where ok, kind and the other results are found.
     */
    private fun data(method: String, options: String = "{}"): JSONObject =
        page.call(method, options).getJSONObject("data")

    /**
     * The whole answer is the assertion message, so a failure shows what came back.
     */
    private fun assertKind(kind: String, answer: JSONObject) {
        assertFalse(answer.toString(), answer.getBoolean("ok"))
        assertEquals(kind, answer.getString("kind"))
    }

    @Test
    fun printRawToTheRolePrinterWithStatusEvent() {
        saveRole(PrinterRole.COZINHA, rede(printer.port))
        // The listener's callback id collects every printStatus event sent after this point.
        val events = page.send("addListener", """{"eventName":"printStatus"}""")
        val answer = data("printRaw", """{"text":"Pedido 1\n","role":"cozinha"}""")
        assertTrue(answer.getBoolean("ok"))
        assertEquals("Pedido 1\n", String(printer.next()!!, Charsets.ISO_8859_1))
        val event = page.answers(events).single().getJSONObject("data")
        assertEquals("cozinha", event.getString("role"))
        assertTrue(event.getBoolean("ok"))
    }

    @Test
    fun printRawRoleGuards() {
        saveRole(PrinterRole.CAIXA, rede(printer.port, enabled = false))
        assertKind("printing-disabled", data("printRaw", """{"text":"x","role":"caixa"}"""))
        saveRole(PrinterRole.CAIXA, RolePrinterConfig(enabled = true))
        // An enabled role without a target reports not-configured.
        assertKind("not-configured", data("printRaw", """{"text":"x","role":"caixa"}"""))
        assertKind("invalid-role", data("printRaw", """{"text":"x","role":"bar"}"""))
        // None of the guarded calls may reach the printer within 200 ms.
        assertNull(printer.next(200))
    }

    @Test
    fun printRawToExplicitTargetWithPixQr() {
        // With an explicit target the answer has no role, and the footer uses width 58 though none
        // is passed.
        val answer = data("printRaw", """{"text":"Total\n","channel":"rede","ip":"127.0.0.1","port":${printer.port},"pixQr":"000201PIX","pixKey":"loja@pix"}""")
        assertTrue(answer.getBoolean("ok"))
        assertFalse(answer.has("role"))
        val expected = "Total\n".toByteArray(Charsets.ISO_8859_1) +
            EscPosBuilder.buildPixFooterBytes("000201PIX", "loja@pix", "58") + EscPosRaster.cutBytes()
        assertArrayEquals(expected, printer.next())
    }

    @Test
    fun printRawErrors() {
        // Without text the call itself fails instead of answering with a kind.
        assertFalse(page.call("printRaw", """{"channel":"rede","ip":"127.0.0.1"}""").getBoolean("success"))
        assertKind("missing-target", data("printRaw", """{"text":"x","channel":"rede"}"""))
        assertKind("missing-target", data("printRaw", """{"text":"x","channel":"bluetooth"}"""))
        assertKind("invalid-channel", data("printRaw", """{"text":"x","channel":"usb"}"""))
        // An address with nothing listening maps to connection-refused.
        assertKind("connection-refused", data("printRaw", """{"text":"x","channel":"rede","ip":"127.0.0.1","port":${closedPort()}}"""))
    }

    @Test
    fun printPixQrOnlyPrintsHeaderQrAndKey() {
        saveRole(PrinterRole.CAIXA, rede(printer.port))
        // Without a role the ticket goes to caixa. The expected bytes are header text, QR bytes
        // and footer text, in that order.
        assertTrue(data("printPixQrOnly", """{"storeName":"Loja Um","cents":1250,"pixKey":"k@pix","pixString":"000201X"}""").getBoolean("ok"))
        val expected = EscPosBuilder.buildPixTicket("Loja Um", 1250, "k@pix", "58").toByteArray(Charsets.ISO_8859_1) +
            EscPosRaster.qrCodeBytes("000201X") + EscPosBuilder.buildPixTicketFooter("k@pix", "58").toByteArray(Charsets.ISO_8859_1)
        assertArrayEquals(expected, printer.next())

        assertFalse(page.call("printPixQrOnly", "{}").getBoolean("success"))
        assertKind("invalid-role", data("printPixQrOnly", """{"role":"bar","pixString":"p"}"""))
        // Cozinha keeps the reset defaults, which count as disabled.
        assertKind("printing-disabled", data("printPixQrOnly", """{"role":"cozinha","pixString":"p"}"""))
    }

    @Test
    fun testPrintIgnoresTheOffSwitchAndMarksEveryAnswer() {
        saveRole(PrinterRole.CAIXA, rede(printer.port, enabled = false))
        val answer = data("testPrint", """{"role":"caixa"}""")
        // testPrint prints even though caixa is saved as off, and flags its answer as a test.
        assertTrue(answer.getBoolean("ok") && answer.getBoolean("isTest"))
        assertEquals("Teste de impressao - Wellatix\n\nCanal OK.\n\n\n\n", String(printer.next()!!, Charsets.ISO_8859_1))
        assertTrue(data("testPrint", """{"channel":"rede","ip":"127.0.0.1","port":${printer.port}}""").getBoolean("ok"))
        assertTrue(printer.next() != null)
        val error = data("testPrint", """{"role":"bar"}""")
        assertKind("invalid-role", error)
        // The flag is present on error answers too.
        assertTrue(error.getBoolean("isTest"))
    }

    @Test
    fun testPrintOverBluetooth() {
        // Only enabling the shadow adapter is needed for the send to report ok.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        assertTrue(data("testPrint", """{"channel":"bluetooth","macAddress":"00:11:22:33:44:55"}""").getBoolean("ok"))
    }

    @Test
    fun checkHealthProbesWithoutPrinting() {
        assertTrue(data("checkHealth", """{"channel":"rede","ip":"127.0.0.1","port":${printer.port}}""").getBoolean("alive"))
        val closed = data("checkHealth", """{"channel":"rede","ip":"127.0.0.1","port":${closedPort()}}""")
        assertFalse(closed.getBoolean("alive"))
        assertTrue(closed.has("message"))
        assertFalse(data("checkHealth", """{"channel":"usb"}""").getBoolean("alive"))
        // Health probes connect but write nothing to the printer.
        assertNull(printer.next(200))
    }

    @Test
    fun checkAllHealthReportsEachRole() {
        saveRole(PrinterRole.CAIXA, rede(printer.port))
        val all = data("checkAllHealth")
        val caixa = all.getJSONObject("caixa")
        assertTrue(caixa.getBoolean("configured") && caixa.getBoolean("enabled") && caixa.getBoolean("alive"))
        // The reset cozinha role has no target, so it is reported as not configured.
        assertFalse(all.getJSONObject("cozinha").getBoolean("configured"))
    }

    @Test
    fun healthPollingEmitsUntilStoppedAndOneReplacesTheOther() {
        saveRole(PrinterRole.CAIXA, rede(printer.port))
        val events = page.send("addListener", """{"eventName":"healthChange"}""")
        page.call("startHealthPollingRoles", """{"intervalMs":100}""")
        // Role polling at 100 ms must emit at least two events, the last with caixa alive.
        assertTrue(page.answers(events, 2).last().getJSONObject("data").getJSONObject("caixa").getBoolean("alive"))
        page.call("startHealthPolling", """{"intervalMs":100,"channel":"rede","ip":"127.0.0.1","port":${closedPort()}}""")
        // Asking for 1000 events never completes, so this returns whatever arrived within 300 ms.
        val seen = page.answers(events, 1000, timeoutMs = 300).size
        val last = page.answers(events, seen).last().getJSONObject("data")
        // Single-target polling replaced role polling, so the last event has no caixa entry and is
        // not alive.
        assertFalse(last.toString(), last.has("caixa") || last.getBoolean("alive"))
        page.call("stopHealthPolling")
        val stopped = page.answers(events, 1000, timeoutMs = 200).size
        // An equal count across a further 400 ms shows no event came after stopping.
        assertEquals(stopped, page.answers(events, 1000, timeoutMs = 400).size)
        page.call("startHealthPollingRoles", """{"intervalMs":100}""")
        page.call("stopHealthPollingRoles")
        val after = page.answers(events, 1000, timeoutMs = 200).size
        assertEquals(after, page.answers(events, 1000, timeoutMs = 400).size)
    }

    @Test
    fun sameTargetRules() {
        saveRole(PrinterRole.CAIXA, rede(9100))
        saveRole(PrinterRole.COZINHA, rede(9100))
        assertTrue(data("rolesSameTarget").getBoolean("same"))
        saveRole(PrinterRole.COZINHA, rede(9101))
        assertFalse(data("rolesSameTarget").getBoolean("same"))
        val a = """{"channel":"bluetooth","macAddress":"AA"}"""
        assertTrue(data("sameTarget", """{"a":$a,"b":$a}""").getBoolean("same"))
        assertFalse(data("sameTarget", """{"a":$a,"b":{"channel":"bluetooth","macAddress":"BB"}}""").getBoolean("same"))
        // A rede target without a port matches one on 9100.
        assertTrue(data("sameTarget", """{"a":{"channel":"rede","ip":"h"},"b":{"channel":"rede","ip":"h","port":9100}}""").getBoolean("same"))
        // A missing second target is never the same.
        assertFalse(data("sameTarget", """{"a":$a}""").getBoolean("same"))
    }

    @Test
    fun openPrinterConfigStartsTheSettingsScreen() {
        page.call("openPrinterConfig")
        // One pump runs the posted task that starts the settings activity.
        page.pump()
        assertEquals(ConfigActivity::class.java.name, shadowOf(page.activity).nextStartedActivity.component!!.className)
    }
}
