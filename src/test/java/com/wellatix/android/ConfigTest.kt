/*
 * Exercises ConfigActivity through a Compose test rule. Each role gets a saved printer config
 * before the screen opens, and the tests type, click and switch tabs. Then they read
 * PrinterConfigStore, the launched intents and a local TcpPrinter to check what was saved, asked
 * for or printed.
 */
package com.wellatix.android

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ConfigTest {
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val printer = TcpPrinter()

    /**
     * Runs at construction, before the rule launches ConfigActivity, so the screen loads these
     * values. Caixa uses port 9101 and is off, and Cozinha uses 9102 and is on.
     */
    init {
        saveRole(PrinterRole.CAIXA, rede(9101, enabled = false))
        saveRole(PrinterRole.COZINHA, rede(9102, enabled = true))
    }

    @get:Rule
    val rule = createAndroidComposeRule<ConfigActivity>()

    @After
    fun close() = printer.close()

    private fun waitFor(text: String, substring: Boolean = false) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    private fun stored(role: PrinterRole) = runBlocking { PrinterConfigStore.get(app, role) }

    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun tabsShowEachRoleAndSaveStoresTheDraft() {
        // Seeing 9101 first shows the Caixa tab opens by default.
        waitFor("9101")
        rule.onNodeWithText("Cozinha").performClick()
        waitFor("9102")
        // The surrounding spaces are expected to be trimmed on save.
        rule.onNodeWithText("IP da impressora").performTextReplacement(" 127.0.0.1 ")
        rule.onNodeWithText("Porta (padrão 9100)").performTextReplacement("9a1")
        // Typing 9a1 keeps only digits, leaving 91.
        rule.onNodeWithText("Porta (padrão 9100)").assertTextContains("91")
        rule.onNodeWithText("Porta (padrão 9100)").performTextReplacement("")
        click("Salvar")
        waitFor("Salvo!")
        // An empty port field is saved as 9100.
        assertEquals(RolePrinterConfig(PrinterChannel.REDE, "127.0.0.1", 9100, enabled = true), stored(PrinterRole.COZINHA))
        rule.onNodeWithText("Caixa").performClick()
        waitFor("9101")
        // The Salvo! message is not carried over to the other tab.
        rule.onNodeWithText("Salvo!").assertDoesNotExist()
        rule.onNodeWithText("Cozinha").performClick()
        click("Salvar")
        waitFor("Salvo!")
        rule.mainClock.advanceTimeBy(2_100)
        // After 2.1 s of clock time the message is gone.
        rule.onNodeWithText("Salvo!").assertDoesNotExist()
    }

    @Test
    fun bluetoothAsksPermissionThenPicksAPairedPrinter() {
        click("Bluetooth (impressora pareada)")
        rule.waitForIdle()
        val request = shadowOf(rule.activity).lastRequestedPermission
        // Picking Bluetooth asks for BLUETOOTH_CONNECT first. Robolectric won't answer on its own,
        // so the test grants it and delivers the result by hand.
        assertTrue(Manifest.permission.BLUETOOTH_CONNECT in request.requestedPermissions)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        @Suppress("DEPRECATION")
        rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        click("Escolher impressora")
        // With no bonded devices the picker shows an empty-list notice.
        waitFor("Nenhuma pareada ainda", substring = true)

        val adapter = BluetoothAdapter.getDefaultAdapter()
        val device = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(device).setName("Termica BT")
        shadowOf(adapter).setBondedDevices(setOf(device))
        // Atualizar rereads the adapter's bonded devices set just above.
        click("Atualizar")
        click("Termica BT")
        rule.onNodeWithText("00:11:22:33:44:55").assertExists()
        click("Salvar")
        rule.waitUntil(5_000) { stored(PrinterRole.CAIXA).macAddress == "00:11:22:33:44:55" }
        // Saving on the Caixa tab stores the device's name as macLabel alongside its address.
        assertEquals("Termica BT", stored(PrinterRole.CAIXA).macLabel)
        assertEquals(PrinterChannel.BLUETOOTH, stored(PrinterRole.CAIXA).channel)
    }

    @Test
    fun turningPrintingOnSavesAtOnceAndAsksForReliability() {
        waitFor("9101")
        // onNode requires exactly one toggle on the Caixa tab.
        rule.onNode(isToggleable()).performScrollTo().performClick()
        // The switch saves at once, without pressing Salvar.
        rule.waitUntil(5_000) { stored(PrinterRole.CAIXA).enabled }
        val shadow = shadowOf(rule.activity)
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadow.lastRequestedPermission.requestedPermissions)
        val battery = shadow.nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.action)
        // The battery-optimization request targets this app's own package URI.
        assertEquals("package:com.wellatix.android", battery.dataString)
    }

    @Test
    fun testPrinterUsesTheValuesOnScreen() {
        waitFor("9101")
        // The port is edited without saving, and the test print must still use it.
        rule.onNodeWithText("Porta (padrão 9100)").performTextReplacement("${printer.port}")
        click("Testar impressora")
        waitFor("Impressão OK!")
        // Caixa is saved as off, yet the test print goes out.
        assertEquals("Teste de impressao - Exemplo (config)\n\n\n\n", String(printer.next()!!, Charsets.ISO_8859_1))
        rule.onNodeWithText("Porta (padrão 9100)").performTextReplacement("${closedPort()}")
        click("Testar impressora")
        // Against a closed port, the failure kind shows on screen.
        waitFor("Falha no teste: connection-refused")
        click("Nenhum (desligado)")
        // With the channel set to none, nothing can be tested and the button is disabled.
        rule.onNodeWithText("Testar impressora").assertIsNotEnabled()
    }

    @Test
    fun voltarClosesTheScreen() {
        rule.onNodeWithText("Voltar").performClick()
        assertTrue(rule.activity.isFinishing)
    }
}
