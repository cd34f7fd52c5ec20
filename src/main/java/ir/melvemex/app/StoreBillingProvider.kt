/*
 * Implements BillingProvider with no store behind it: start reports not ready, purchase fails with
 * direct_market, restore returns an empty list, and consume and close do nothing.
 */
package ir.melvemex.app

import androidx.activity.ComponentActivity

class StoreBillingProvider(private val activity: ComponentActivity) : BillingProvider {
    override fun start(onReady: (Boolean) -> Unit) = onReady(false)
    override fun purchase(productId: String, sessionId: String, onResult: (StoreReceipt?, String?) -> Unit) = onResult(null, "direct_market")
    override fun restore(onResult: (List<StoreReceipt>?, String?) -> Unit) = onResult(emptyList(), null)
    override fun consume(receipt: StoreReceipt) = Unit
    override fun close() = Unit
}
