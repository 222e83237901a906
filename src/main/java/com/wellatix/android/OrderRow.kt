package com.wellatix.android

import kotlinx.serialization.Serializable

// ─── Models ───

@Serializable
data class OrderRow(
    val id: String,
    val store_id: String,
    val created_at: String,
    val customer_name: String? = null,
    val customer_phone: String? = null,
    val fulfillment: String? = null,
    val address_text: String? = null,
    val delivery_fee_cents: Long? = null,
    val delivery_fee_exempted: Boolean? = null,
    val total_cents: Long = 0,
    val payment: String? = null,
    val notes: String? = null,
    val mp_split_status: String? = null,
    val city_id: String? = null,
    val mesa_session_id: String? = null,
    val source: String? = null,
)

/** One line of an order, read with its add-ons embedded (select=*,order_item_add_ons(*)). */
@Serializable
data class OrderItemRow(
    val qty: Int,
    val product_name_snapshot: String,
    val unit_price_cents_snapshot: Long,
    val notes: String? = null,
    val order_item_add_ons: List<OrderItemAddOn> = emptyList(),
)
