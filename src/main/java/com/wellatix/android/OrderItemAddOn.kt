/*
 * Serializable add-on line of an order item, holding its name snapshot and quantity.
 */
package com.wellatix.android

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OrderItemAddOn(
  @SerialName("") val id: String,
  val add_on_name_snapshot: String,
  val qty: Int,
)
