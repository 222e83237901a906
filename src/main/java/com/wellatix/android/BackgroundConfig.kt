/*
 * Holds connection, session, store and print settings as a serializable value whose defaults fill
 * absent fields, and isUsable reports whether enough is set.
 */
package com.wellatix.android

import kotlinx.serialization.Serializable

@Serializable
data class BackgroundConfig(
  val supabaseUrl: String = "",
  val supabaseAnonKey: String = "",
  val accessToken: String = "",
  val refreshToken: String = "",
  val storeId: String = "",
  val storeName: String = "",
  val width: String = "58",
  val kitchenWidth: String = "58",
  val autoprint: Boolean = false,
  val kitchenAutoPrint: Boolean = false,
  val printPixQrOnComanda: Boolean = false,
) {
  /**
   * True only if URL, anon key, access token and store id are non-blank and at least one
   * auto-print flag is on; refreshToken, storeName and widths are never checked.
   */
  val isUsable: Boolean
    get() = supabaseUrl.isNotBlank() && supabaseAnonKey.isNotBlank() &&
      accessToken.isNotBlank() && storeId.isNotBlank() &&
      (autoprint || kitchenAutoPrint)
}
