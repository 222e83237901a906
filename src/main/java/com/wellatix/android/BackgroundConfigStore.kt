/*
 * Stores a single BackgroundConfig in a Preferences DataStore file and reads it back. get takes
 * one snapshot of the stored preferences and maps each key to a field, filling in defaults for
 * keys that were never written. save writes every field in one edit, so a get after any save
 * returns exactly the saved values and never the defaults. The two methods share the key constants
 * below, so changing a key string leaves values saved under the old name unreadable.
 */
package com.wellatix.android

import android.content.Context
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first

/**
 * The delegate gives one DataStore per process for this file name, and DataStore expects a single
 * instance per file; renaming the file starts over with an empty store.
 */
private val Context.backgroundConfigDataStore by preferencesDataStore(name = "wellatix_background_config")

object BackgroundConfigStore {
    private val KEY_SUPABASE_URL = stringPreferencesKey("supabase_url")
    private val KEY_SUPABASE_ANON_KEY = stringPreferencesKey("supabase_anon_key")
    private val KEY_ACCESS_TOKEN = stringPreferencesKey("access_token")
    private val KEY_REFRESH_TOKEN = stringPreferencesKey("refresh_token")
    private val KEY_STORE_ID = stringPreferencesKey("store_id")
    private val KEY_STORE_NAME = stringPreferencesKey("store_name")
    private val KEY_WIDTH = stringPreferencesKey("width")
    private val KEY_KITCHEN_WIDTH = stringPreferencesKey("kitchen_width")
    private val KEY_AUTOPRINT = booleanPreferencesKey("autoprint")
    private val KEY_KITCHEN_AUTOPRINT = booleanPreferencesKey("kitchen_autoprint")
    private val KEY_PRINT_PIX_QR = booleanPreferencesKey("print_pix_qr_on_comanda")

    // first() suspends until the file is read and returns the current snapshot without going on
    // observing it. On a fresh install this yields empty strings for the six text fields, "58" for
    // both widths and false for the three flags.
    suspend fun get(context: Context): BackgroundConfig {
        val prefs = context.backgroundConfigDataStore.data.first()
        return BackgroundConfig(
            supabaseUrl = prefs[KEY_SUPABASE_URL].orEmpty(),
            supabaseAnonKey = prefs[KEY_SUPABASE_ANON_KEY].orEmpty(),
            accessToken = prefs[KEY_ACCESS_TOKEN].orEmpty(),
            refreshToken = prefs[KEY_REFRESH_TOKEN].orEmpty(),
            storeId = prefs[KEY_STORE_ID].orEmpty(),
            storeName = prefs[KEY_STORE_NAME].orEmpty(),
            width = prefs[KEY_WIDTH] ?: "58",
            kitchenWidth = prefs[KEY_KITCHEN_WIDTH] ?: "58",
            autoprint = prefs[KEY_AUTOPRINT] ?: false,
            kitchenAutoPrint = prefs[KEY_KITCHEN_AUTOPRINT] ?: false,
            printPixQrOnComanda = prefs[KEY_PRINT_PIX_QR] ?: false,
        )
    }

    // edit applies the whole block as one transaction. Empty strings are written as values, not
    // removed, so they read back the same as a key that was never set; widths are stored as given,
    // without checks.
    suspend fun save(context: Context, config: BackgroundConfig) {
        context.backgroundConfigDataStore.edit { prefs: MutablePreferences ->
            prefs[KEY_SUPABASE_URL] = config.supabaseUrl
            prefs[KEY_SUPABASE_ANON_KEY] = config.supabaseAnonKey
            prefs[KEY_ACCESS_TOKEN] = config.accessToken
            prefs[KEY_REFRESH_TOKEN] = config.refreshToken
            prefs[KEY_STORE_ID] = config.storeId
            prefs[KEY_STORE_NAME] = config.storeName
            prefs[KEY_WIDTH] = config.width
            prefs[KEY_KITCHEN_WIDTH] = config.kitchenWidth
            prefs[KEY_AUTOPRINT] = config.autoprint
            prefs[KEY_KITCHEN_AUTOPRINT] = config.kitchenAutoPrint
            prefs[KEY_PRINT_PIX_QR] = config.printPixQrOnComanda
        }
    }
}
