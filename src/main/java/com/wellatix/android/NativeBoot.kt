/*
 * Shared boot constants: root domain, preference file and key names, and allowed navigation host
 * patterns.
 */
package com.wellatix.android

object NativeBoot {
  const val ROOT_DOMAIN = "shopfront.example"
  const val KEY_SUBDOMAIN = "last_store_subdomain"
  const val KEY_PENDING_BOOT_URL = "pending_boot_url"
  const val PREFS_NAME = "wellatix_native_boot"
  @JvmField val ALLOW_NAVIGATION = arrayOf("*.shopfront.example", ROOT_DOMAIN)
}
