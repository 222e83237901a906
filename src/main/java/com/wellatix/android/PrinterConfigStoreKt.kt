/*
 * Declares the preferences DataStore that PrinterConfigStore reads and writes.
 */
@file:JvmName("PrinterConfigStoreKt")

package com.wellatix.android

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

internal val Context.printerDataStore by preferencesDataStore(name = "wellatix_printer_config")
