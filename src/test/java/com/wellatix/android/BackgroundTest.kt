/*
 * Drives the auto-print service under Robolectric. The backend is a separate Java process serving
 * the JSON in a temp file, and the tests rewrite that file to add orders. Two TcpPrinter sockets
 * play the caixa and cozinha printers. Each test starts the service through the page bridge, then
 * compares the bytes each printer receives with what EscPosBuilder builds for the same order.
 */
package com.wellatix.android

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Auto-print against the backend stand-in (stubs/BackendStub.java) and printers on 127.0.0.1. */
@RunWith(AndroidJUnit4::class)
class BackgroundTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()
    private val caixa = TcpPrinter()
    private val cozinha = TcpPrinter()
    private val dataFile = File.createTempFile("backend", ".json")
    /**
     * This port is handed to the backend process to listen on and appears in supabaseUrl.
     */
    private val port = closedPort()
    private lateinit var backend: Process
    private lateinit var page: Page
    private var service: ServiceController<AutoPrintForegroundService>? = null

    /**
     * Mirrors the order_items and add-on rows that writeData stores, so expected tickets match
     * what the service decodes.
     */
    private val items = listOf(OrderItemRow(2, "X-Burguer", 2500, order_item_add_ons = listOf(OrderItemAddOn("a1", "Bacon", 1))))

    /**
     * By default no orders exist, so the service finds nothing until addOrder rewrites the file.
     * Two session pairs let both at-main and an old refresh token be recognized.
     */
    private fun writeData(orders: String = "") = dataFile.writeText("""{"anon_key":"anon",
        "sessions":[{"access_token":"at-main","refresh_token":"rt-main"},{"access_token":"at-old","refresh_token":"rt-old"}],
        "tables":{"orders":[$orders],
          "order_items":[{"id":"i1","order_id":"o1","qty":2,"product_name_snapshot":"X-Burguer","unit_price_cents_snapshot":2500}],
          "order_item_add_ons":[{"":"a1","order_item_id":"i1","add_on_name_snapshot":"Bacon","qty":1}],
          "cities":[{"id":"c1","name":"Centro"}],"stores":[{"id":"s1","pix_code":"000201PIXCODE","pix_key":"loja@pix"}]}}""")

    /** Adds order o1, created now, as the shop's site would. */
    private fun addOrder(paid: Boolean = false): OrderRow {
        // The created_at is taken now, after startFromPage has fixed the service's since, so the
        // order falls inside the query. Setting paid fills mp_split_status and suppresses the PIX
        // footer.
        val order = OrderRow("o1", "s1", Instant.now().toString(), customer_name = "Ana", total_cents = 5000,
            city_id = "c1", mp_split_status = if (paid) "paid" else null)
        writeData("""{"id":"o1","store_id":"s1","created_at":"${order.created_at}","customer_name":"Ana","total_cents":5000,
            "city_id":"c1","mp_split_status":${if (paid) "\"paid\"" else "null"}}""")
        return order
    }

    /**
     * The refresh token is derived from the access token, so at-main gives rt-main. The caixa
     * width is 58 and the kitchen width is 80.
     */
    private fun config(token: String = "at-main", autoprint: Boolean = true, pix: Boolean = false) =
        """{"supabaseUrl":"http://127.0.0.1:$port","supabaseAnonKey":"anon","accessToken":"$token","refreshToken":"${token.replace("at-", "rt-")}",
        "storeId":"s1","storeName":"Loja Um","width":"58","kitchenWidth":"80","autoprint":$autoprint,"kitchenAutoPrint":true,"printPixQrOnComanda":$pix}"""

    /** The page syncs the config; Android then creates and starts the service the app asked for. */
    private fun startFromPage(config: String) {
        page.call("syncBackgroundConfig", config)
        val intent = shadowOf(app as android.app.Application).nextStartedService
        assertEquals(AutoPrintForegroundService::class.java.name, intent.component!!.className)
        // startCommand runs onStartCommand, which launches the poll loop the tests then wait on.
        service = Robolectric.buildService(AutoPrintForegroundService::class.java, intent).create().startCommand(0, 1)
    }

    @Before
    fun start() {
        writeData()
        backend = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "../stubs/BackendStub.java", "$port", dataFile.path)
            .redirectErrorStream(true).start()
        // Blocks until the backend process writes its first output line, with stderr merged in,
        // before any test runs.
        backend.inputStream.bufferedReader().readLine()
        saveRole(PrinterRole.CAIXA, rede(caixa.port))
        saveRole(PrinterRole.COZINHA, rede(cozinha.port))
        page = Page.open()
    }

    @After
    fun stop() {
        // Destroying the service first cancels its loop before the backend and printers close.
        service?.destroy()
        backend.destroy()
        caixa.close()
        cozinha.close()
    }

    @Test
    fun syncStartsTheServiceWhenUsableAndStopsItOtherwise() {
        startFromPage(config())
        assertEquals(R.drawable.ic_notification, shadowOf(service!!.get()).lastForegroundNotification.smallIcon.resId)
        // With both autoprint flags off, the page is expected to stop the service.
        page.call("syncBackgroundConfig", config(autoprint = false).replace("\"kitchenAutoPrint\":true", "\"kitchenAutoPrint\":false"))
        assertEquals(AutoPrintForegroundService::class.java.name, shadowOf(app as android.app.Application).nextStoppedService.component!!.className)
        page.call("stopBackgroundService")
        assertTrue(shadowOf(app).nextStoppedService != null)
    }

    @Test
    fun newOrderPrintsOnceOnCaixaAndCozinhaWithTheirWidths() {
        startFromPage(config())
        val order = addOrder()
        assertArrayEquals(EscPosBuilder.build(order, items, "Loja Um", "58", "Centro").toByteArray(Charsets.ISO_8859_1), caixa.next())
        assertArrayEquals(EscPosBuilder.build(order, items, "Loja Um", "80", "Centro").toByteArray(Charsets.ISO_8859_1), cozinha.next())
        // Waiting 4 s spans more than one 3 s poll, so a repeat ticket would show up. The cozinha
        // check then needs only a short wait.
        assertNull(caixa.next(4_000))
        assertNull(cozinha.next(100))
    }

    @Test
    fun disabledRoleIsNotPrinted() {
        saveRole(PrinterRole.CAIXA, rede(caixa.port, enabled = false))
        startFromPage(config())
        addOrder()
        // The cozinha ticket proves the order was processed, so caixa's silence comes from enabled
        // = false.
        assertTrue(cozinha.next() != null)
        assertNull(caixa.next(500))
    }

    @Test
    fun refusedTokenIsRenewedAndStored() {
        // The refresh token becomes rt-old, from the second session. The expired access token
        // should force one refresh, whose new pair must be stored.
        startFromPage(config(token = "at-expired").replace("rt-expired", "rt-old"))
        addOrder()
        assertTrue(caixa.next() != null)
        val stored = runBlocking { BackgroundConfigStore.get(app) }
        assertTrue(stored.accessToken.startsWith("at-") && stored.accessToken != "at-expired")
        assertNotEquals("rt-old", stored.refreshToken)
    }

    @Test
    fun unpaidOrderGetsThePixFooterOnCaixa() {
        startFromPage(config(pix = true))
        val order = addOrder()
        // The expected bytes are the ticket without its cut, then the footer for width 58, then a
        // single cut.
        val expected = EscPosBuilder.build(order, items, "Loja Um", "58", "Centro", skipCut = true).toByteArray(Charsets.ISO_8859_1) +
            EscPosBuilder.buildPixFooterBytes("000201PIXCODE", "loja@pix", "58") + EscPosRaster.cutBytes()
        assertArrayEquals(expected, caixa.next())
    }
}
