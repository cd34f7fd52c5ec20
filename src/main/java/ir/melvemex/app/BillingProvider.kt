package ir.melvemex.app

/**
 * Store-neutral billing operations; createBillingProvider picks the implementation callers
 * receive.
 */
interface BillingProvider {
    fun start(onReady: (Boolean) -> Unit)
    fun purchase(productId: String, sessionId: String, onResult: (StoreReceipt?, String?) -> Unit)
    fun restore(onResult: (List<StoreReceipt>?, String?) -> Unit)
    fun consume(receipt: StoreReceipt)
    fun close()
}
