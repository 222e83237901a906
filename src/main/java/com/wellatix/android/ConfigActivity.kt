/*
 * Shows a printer settings screen with one tab per PrinterRole, each editing that role's
 * RolePrinterConfig. ConfigScreen tracks the selected role, and RoleConfigForm observes the saved
 * config from PrinterConfigStore, copies it into editable local state and writes it back through
 * persist. Choosing the Bluetooth channel first checks BLUETOOTH_CONNECT on Android 12+, then
 * loads the bonded devices that the picker dialog lists. Turning printing on saves at once and
 * then asks for notification permission and the battery-optimization exemption. The test button
 * sends the current unsaved fields to PrintService.checkPrinter and shows its result.
 */
package com.wellatix.android

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Tela de configuração separada.
class ConfigActivity : ComponentActivity() {
    /**
     * The content is set only once, and the back action ends the activity instead of navigating
     * inside Compose.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme(colorScheme = WellatixColorScheme) {
                Surface(color = MaterialTheme.colorScheme.background) {
                    ConfigScreen(onBack = { finish() })
                }
            }
        }
    }
}

/** Secondary text on the app's dark screens (the splash tagline, hints). */
val DelixTextSecondary = Color(0xFFB8B6C0)

/**
 * Red primary on a near-black background; onSurfaceVariant matches DelixTextSecondary.
 */
private val WellatixColorScheme = darkColorScheme(
    primary = Color(0xFFFF1744),
    onPrimary = Color.White,
    secondary = Color(0xFFFF1744),
    background = Color(0xFF100F15),
    onBackground = Color(0xFFECECEC),
    surface = Color(0xFF1B1A22),
    onSurface = Color(0xFFECECEC),
    surfaceVariant = Color(0xFF232230),
    onSurfaceVariant = Color(0xFFB8B6C0),
    error = Color(0xFFFF5252),
    outline = Color(0xFF3A3846),
)

/**
 * The form fills the space below the app bar and tabs, and switching tabs recomposes it with the
 * other role.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ConfigScreen(onBack: () -> Unit) {
    // Plain remember keeps the tab across recompositions but not across activity recreation, such
    // as rotation, which brings it back to CAIXA.
    var selectedRole by remember { mutableStateOf(PrinterRole.CAIXA) }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        TopAppBar(
            title = { Text("Impressora") },
            navigationIcon = {
                TextButton(onClick = onBack) { Text("Voltar") }
            },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = MaterialTheme.colorScheme.background,
                titleContentColor = MaterialTheme.colorScheme.onBackground
            )
        )

        val roles = PrinterRole.entries
        // selectedRole always comes from entries, so indexOf never returns -1 here.
        val selectedIndex = roles.indexOf(selectedRole)

        TabRow(selectedTabIndex = selectedIndex) {
            roles.forEach { role ->
                Tab(
                    selected = selectedRole == role,
                    onClick = { selectedRole = role },
                    text = { Text(role.label) },
                )
            }
        }

        // weight(1f) gives the form a bounded height, which its verticalScroll needs.
        RoleConfigForm(role = selectedRole, modifier = Modifier.weight(1f))
    }
}

@Composable
private fun RoleConfigForm(role: PrinterRole, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Until the store emits, saved is a default RolePrinterConfig, so the fields show defaults
    // first and are replaced when the real value arrives through the remember keys below.
    val saved by PrinterConfigStore.observe(context, role).collectAsState(initial = RolePrinterConfig())

    // Each field is keyed by role and by its saved value, so switching tabs or a new stored value
    // resets that field's local edit to what was saved.
    var channel by remember(role, saved.channel) { mutableStateOf(saved.channel) }
    var ip by remember(role, saved.ip) { mutableStateOf(saved.ip) }
    // Port is edited as text and turned back into an Int only in persist.
    var port by remember(role, saved.port) { mutableStateOf(saved.port.toString()) }
    var macAddress by remember(role, saved.macAddress) { mutableStateOf(saved.macAddress) }
    var macLabel by remember(role, saved.macLabel) { mutableStateOf(saved.macLabel) }
    var enabled by remember(role, saved.enabled) { mutableStateOf(saved.enabled) }
    // Keyed only by role, so the test result and the "Salvo!" notice clear on tab switch but
    // survive saves.
    var testStatus by remember(role) { mutableStateOf<String?>(null) }
    var testing by remember(role) { mutableStateOf(false) }
    var showSavedFeedback by remember(role) { mutableStateOf(false) }

    // Not keyed by role, so the loaded device list and dialog visibility carry over between tabs.
    var bondedDevices by remember { mutableStateOf<List<BluetoothDevice>>(emptyList()) }
    var showPicker by remember { mutableStateOf(false) }

    // Devices load only if access is granted; a denial leaves the current list unchanged.
    val btPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) bondedDevices = loadBondedDevices()
    }

    // O resultado da permissão de notificação é ignorado.
    val notificationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }

    // Below API 31 BLUETOOTH_CONNECT is not a runtime permission, so devices load directly.
    // Otherwise the request goes out and the launcher callback does the loading.
    fun ensureBluetoothPermissionAndLoad() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
        ) {
            btPermissionLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            bondedDevices = loadBondedDevices()
        }
    }

    // Ao ligar a impressão: pede a permissão de notificação (Android 13+) e a isenção
    // da otimização de bateria, se ainda não concedidas.
    @SuppressLint("BatteryLife")
    fun requestBackgroundReliability() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, and the answer is not
        // waited for before the battery step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        // With no PowerManager the exemption step is skipped.
        val powerManager = context.getSystemService(PowerManager::class.java) ?: return
        // Opens the system exemption prompt only while the app is still optimized; a failure to
        // start it, for example when no activity handles the intent, is swallowed.
        if (!powerManager.isIgnoringBatteryOptimizations(context.packageName)) {
            try {
                context.startActivity(
                    Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${context.packageName}"))
                )
            } catch (e: Exception) {
                // Sem a tela de isenção disponível: segue sem ela.
            }
        }
    }

    // Saves all local fields, not only the changed one, so the switch also stores any unsaved IP
    // or port edits. IP is trimmed, and a port that is empty or too large for Int falls back to
    // DEFAULT_PORT, for example "" or "99999999999".
    fun persist() {
        scope.launch {
            PrinterConfigStore.save(
                context,
                role,
                RolePrinterConfig(channel, ip.trim(), port.toIntOrNull() ?: PrintTransport.DEFAULT_PORT, macAddress, macLabel, enabled)
            )
            // Set only after the write finishes. If it is already true, the LaunchedEffect key
            // does not change, so a second save within 2 seconds does not restart the timer.
            showSavedFeedback = true
        }
    }

    // Com o canal Bluetooth selecionado, carrega as impressoras pareadas (pedindo a permissão se preciso).
    LaunchedEffect(role, channel) {
        // Runs when the form enters composition and whenever role or channel changes, so opening a
        // tab whose saved channel is Bluetooth also loads devices.
        if (channel == PrinterChannel.BLUETOOTH) ensureBluetoothPermissionAndLoad()
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .windowInsetsPadding(WindowInsets.navigationBars)
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text("Canal", fontWeight = FontWeight.Bold)
        Column {
            // Each option is a PrinterChannel paired with its on-screen label.
            listOf(
                PrinterChannel.NONE to "Nenhum (desligado)",
                PrinterChannel.REDE to "Rede (IP/porta)",
                PrinterChannel.BLUETOOTH to "Bluetooth (impressora pareada)",
            ).forEach { (value, label) ->
                Row(
                    modifier = Modifier.fillMaxWidth().selectable(
                        selected = channel == value,
                        onClick = {
                            channel = value
                            if (value == PrinterChannel.BLUETOOTH) ensureBluetoothPermissionAndLoad()
                        }
                    ).padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The row and the radio button run the same action, so a tap on either selects
                    // the channel and, for Bluetooth, loads devices.
                    RadioButton(
                        selected = channel == value,
                        onClick = {
                            channel = value
                            if (value == PrinterChannel.BLUETOOTH) ensureBluetoothPermissionAndLoad()
                        }
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(label)
                }
            }
        }

        // Hidden fields keep their values in state, and persist still saves them whatever the
        // channel.
        if (channel == PrinterChannel.REDE) {
            OutlinedTextField(
                value = ip,
                onValueChange = { ip = it },
                label = { Text("IP da impressora") },
                modifier = Modifier.fillMaxWidth()
            )
            // Non-digits are dropped as typed, so "91a00" becomes "9100"; an empty field saves as
            // DEFAULT_PORT.
            OutlinedTextField(
                value = port,
                onValueChange = { port = it.filter { c -> c.isDigit() } },
                label = { Text("Porta (padrão 9100)") },
                modifier = Modifier.fillMaxWidth()
            )
        }

        if (channel == PrinterChannel.BLUETOOTH) {
            Text("Impressora Bluetooth", fontWeight = FontWeight.Bold)
            // A blank address means no device has been chosen yet.
            if (macAddress.isBlank()) {
                OutlinedButton(onClick = { showPicker = true }) { Text("Escolher impressora") }
            } else {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(modifier = Modifier.weight(1f).padding(end = 12.dp)) {
                        // Falls back to the address when no readable name was stored.
                        Text(macLabel.ifBlank { macAddress }, fontWeight = FontWeight.SemiBold)
                        Text(macAddress, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                    TextButton(onClick = { showPicker = true }) { Text("Escolher impressora") }
                }
            }
        }

        HorizontalDivider()

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f).padding(end = 12.dp)) {
                Text("Impressão ativa", fontWeight = FontWeight.Bold)
                Text(
                    "Desligado por padrão. Só ligue se o PC/impressora principal desta estação parar de funcionar.",
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // Turning the switch on saves first, then starts the permission and battery prompts;
            // turning it off only saves.
            Switch(
                checked = enabled,
                onCheckedChange = {
                    enabled = it
                    // A chave é salva de imediato, sem esperar por "Salvar".
                    persist()
                    if (it) requestBackgroundReliability()
                }
            )
        }

        HorizontalDivider()

        // O aviso "Salvo!" some sozinho depois de 2 segundos.
        LaunchedEffect(showSavedFeedback) {
            // Keyed on the flag, so the 2-second wait starts each time it turns true, and setting
            // it false makes the effect run again and do nothing.
            if (showSavedFeedback) {
                delay(2000)
                showSavedFeedback = false
            }
        }

        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Button(onClick = { persist() }) { Text("Salvar") }

            if (showSavedFeedback) {
                Text("Salvo!", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
            }

            // Disabled while a test runs and when the channel is NONE. testStatus is cleared first
            // so an earlier result does not stay on screen during the test.
            OutlinedButton(
                onClick = {
                    testing = true
                    testStatus = null
                    scope.launch {
                        // Passes the current on-screen values: port as raw text and ip without
                        // trimming, not the saved config.
                        val result = PrintService.checkPrinter(channel, ip, port, macAddress)
                        // On success the returned text is shown as is; on failure the exception
                        // message gets the "Falha no teste" prefix.
                        testStatus = result.fold(onSuccess = { it }, onFailure = { "Falha no teste: ${it.message}" })
                        testing = false
                    }
                },
                enabled = !testing && channel != PrinterChannel.NONE
            ) { Text(if (testing) "Testando…" else "Testar impressora") }
        }

        // Only text starting with "Impressão OK" is drawn in the primary color; any other status,
        // successful or not, uses the error color.
        testStatus?.let { status ->
            Text(
                status,
                color = if (status.startsWith("Impressão OK")) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error
            )
        }
    }

    // Placed outside the scrolling Column; the AlertDialog shows in its own window.
    if (showPicker) {
        BluetoothDevicePickerDialog(
            devices = bondedDevices,
            onRequest = { ensureBluetoothPermissionAndLoad() },
            onPick = {
                macAddress = it.address
                macLabel = try { it.name ?: it.address } catch (e: SecurityException) { it.address }
                showPicker = false
            },
            onDismiss = { showPicker = false }
        )
    }
}

/**
 * Lists the given bonded devices and hands the tapped one to onPick; the caller closes the dialog.
 */
@SuppressLint("MissingPermission")
@Composable
private fun BluetoothDevicePickerDialog(
    devices: List<BluetoothDevice>,
    onRequest: () -> Unit,
    onPick: (BluetoothDevice) -> Unit,
    onDismiss: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Impressoras Bluetooth pareadas") },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                // With no devices, the hint and the "Atualizar" button are still shown, so the
                // list can be reloaded after pairing.
                if (devices.isEmpty()) {
                    Text("Nenhuma pareada ainda — pareie pelo Bluetooth do Android primeiro, fora deste app.")
                }
                devices.forEach { device ->
                    val label = try { device.name ?: device.address } catch (e: SecurityException) { device.address }
                    // selectable with selected = false makes the whole row clickable without
                    // marking any device as chosen.
                    Row(
                        modifier = Modifier.fillMaxWidth().selectable(selected = false, onClick = { onPick(device) }).padding(vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column {
                            Text(label, fontWeight = FontWeight.SemiBold)
                            Text(device.address, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
                // Runs the permission check and reload again; a granted request fills the list
                // through the launcher callback.
                TextButton(onClick = onRequest) { Text("Atualizar") }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("OK") }
        }
    )
}

/**
 * Returns an empty list both when there is no default adapter and when access throws
 * SecurityException, so callers cannot tell these cases from having no paired devices.
 */
@SuppressLint("MissingPermission")
private fun loadBondedDevices(): List<BluetoothDevice> = try {
    BluetoothAdapter.getDefaultAdapter()?.bondedDevices?.toList() ?: emptyList()
} catch (e: SecurityException) {
    emptyList()
}
