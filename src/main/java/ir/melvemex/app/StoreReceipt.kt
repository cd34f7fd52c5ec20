/*
 * Immutable record of three required strings plus optional JSON, signature and state, defaulting
 * to empty or zero.
 */
package ir.melvemex.app

/**
 * Being a data class, equality and copy cover all six fields.
 */
data class StoreReceipt(
    val productId: String,
    val token: String,
    val sessionId: String,
    val originalJson: String = "",
    val signature: String = "",
    val state: Int = 0,
)
