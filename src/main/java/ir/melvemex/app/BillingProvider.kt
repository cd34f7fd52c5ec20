/*
 * Defines a callback-based store billing contract, where results arrive as receipts or an error
 * message, and a factory that backs it with StoreBillingProvider for an activity.
 */
@file:JvmName("BillingProviderKt")

package ir.melvemex.app

import androidx.activity.ComponentActivity

interface BillingProvider {
    fun start(onReady: (Boolean) -> Unit)
    fun purchase(productId: String, sessionId: String, onResult: (StoreReceipt?, String?) -> Unit)
    fun restore(onResult: (List<StoreReceipt>?, String?) -> Unit)
    fun consume(receipt: StoreReceipt)
    fun close()
}

fun createBillingProvider(activity: ComponentActivity): BillingProvider = StoreBillingProvider(activity)
