/*
 * Pending purchase order that round-trips through JSON. from() parses and checks a stored object,
 * json() writes it back with its title, and request() replaces the title with a platform field.
 */
package com.galtanix.app

import java.util.UUID
import org.json.JSONObject

data class BillingDraft(val id: String, val productId: String, val amount: String, val title: String) {
    fun json() = obj("order_id" to id, "product_id" to productId, "expected_amount" to amount, "title" to title)
    fun request() = obj("order_id" to id, "product_id" to productId, "expected_amount" to amount, "platform" to "android")
    /**
     * Throws if order_id is not a UUID or validAmount rejects the amount. The parsed UUID itself
     * is discarded.
     */
    companion object { fun from(j:JSONObject):BillingDraft{val id=j.getString("order_id");UUID.fromString(id);val amount=j.getString("expected_amount");require(BillingPolicy.validAmount(amount));return BillingDraft(id,j.getString("product_id"),amount,j.getString("title"))} }
}
