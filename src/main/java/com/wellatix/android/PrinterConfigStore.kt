/*
 * Stores one printer configuration per role in a Preferences DataStore, putting each field under a
 * key made from the role's key plus a field suffix. observe turns every DataStore emission into a
 * RolePrinterConfig and fills absent entries with defaults. get takes the first value of that
 * flow. save writes all six fields, while setEnabled changes only the enabled flag. Both write to
 * the same DataStore, so active observers receive the change on their next emission.
 */
package com.wellatix.android

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

object PrinterConfigStore {

    // ── Keys por rol ───────────────────────────────────────────

    private fun keyChannel(role: PrinterRole) = stringPreferencesKey("${role.key}_channel")
    /**
     * Roles stay apart only if their keys differ: a role whose key is "a" keeps its IP under
     * "a_ip" and its port under "a_port".
     */
    private fun keyIp(role: PrinterRole)      = stringPreferencesKey("${role.key}_ip")
    private fun keyPort(role: PrinterRole)    = intPreferencesKey("${role.key}_port")
    private fun keyMac(role: PrinterRole)     = stringPreferencesKey("${role.key}_mac")
    private fun keyMacLabel(role: PrinterRole)= stringPreferencesKey("${role.key}_mac_label")
    private fun keyEnabled(role: PrinterRole) = booleanPreferencesKey("${role.key}_enabled")

    // ── Observar cambios ───────────────────────────────────────

    fun observe(context: Context, role: PrinterRole): Flow<RolePrinterConfig> =
        context.printerDataStore.data.map { prefs ->
            RolePrinterConfig(
                channel    = PrinterChannel.fromKey(prefs[keyChannel(role)]),
                ip         = prefs[keyIp(role)] ?: "",
                port       = prefs[keyPort(role)] ?: PrintTransport.DEFAULT_PORT,
                macAddress = prefs[keyMac(role)] ?: "",
                macLabel   = prefs[keyMacLabel(role)] ?: "",
                enabled    = prefs[keyEnabled(role)] ?: false
            )
        }

    // ── Leer una vez ──────────────────────────────────────────

    suspend fun get(context: Context, role: PrinterRole): RolePrinterConfig =
        observe(context, role).first()

    // ── Guardar ────────────────────────────────────────────────

    suspend fun save(context: Context, role: PrinterRole, config: RolePrinterConfig) {
        // All six writes run in one edit transaction, so readers never see a config that is only
        // half saved.
        context.printerDataStore.edit { prefs ->
            prefs[keyChannel(role)]  = config.channel.key
            prefs[keyIp(role)]       = config.ip
            prefs[keyPort(role)]     = config.port
            prefs[keyMac(role)]      = config.macAddress
            prefs[keyMacLabel(role)] = config.macLabel
            prefs[keyEnabled(role)]  = config.enabled
        }
    }

    // ── Activar / desactivar solo enabled ─────────────────────

    suspend fun setEnabled(context: Context, role: PrinterRole, enabled: Boolean) {
        // Other stored fields for the role are left untouched, and if none were ever saved,
        // observe still fills them with defaults.
        context.printerDataStore.edit { prefs ->
            prefs[keyEnabled(role)] = enabled
        }
    }
}
