/*
 * Each test launches MainActivity, then swaps its billing provider for TestStore and marks billing
 * ready through reflection. The test can then script what the store's purchase and restore return
 * and read what it consumed. A BackendStub knows one direct pro_monthly session, and backend.url
 * points at it before the launch. The events helper posts one operation and reduces each reply to
 * its event and error.
 */
package ir.melvemex.app

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendStub
import stubs.backend.Session

/** The purchase and restore flows once billing is ready, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class ReadyBillingTest {
    private val session = "d".repeat(43)
    private val backend = BackendStub(mapOf(session to Session("pro_monthly", "direct")))
        .also { System.setProperty("backend.url", it.url) }
    private val activity = launch().get()
    private val store = TestStore()
    /**
     * Matches the stub session's product, so verification answers 200; refused changes only the
     * product, so the stub answers 409 product_mismatch.
     */
    private val good = StoreReceipt("pro_monthly", "token", session, originalJson = "{}", signature = "sig")
    private val refused = good.copy(productId = "pro_yearly")

    /** The test's own ready store, put into the launched activity in place of StoreBillingProvider. */
    private inner class TestStore : BillingProvider {
        // The default sale gives the good receipt with an empty sessionId and no error. The events
        // still carry the requested session, so that session comes from the request, and consume
        // gets this receipt as the store gave it.
        var sale: () -> Pair<StoreReceipt?, String?> = { good.copy(sessionId = "") to null }
        var restored: Pair<List<StoreReceipt>?, String?> = listOf<StoreReceipt>() to null
        val consumed = mutableListOf<StoreReceipt>()
        override fun start(onReady: (Boolean) -> Unit) = onReady(true)
        override fun purchase(productId: String, sessionId: String, onResult: (StoreReceipt?, String?) -> Unit) =
            sale().let { (receipt, error) -> onResult(receipt, error) }
        override fun restore(onResult: (List<StoreReceipt>?, String?) -> Unit) = onResult(restored.first, restored.second)
        override fun consume(receipt: StoreReceipt) { consumed += receipt }
        override fun close() = Unit
    }

    init {
        // Launch has already run with the real provider, so ready is set by hand and not through
        // start.
        field("billing").set(activity, store)
        field("ready").set(activity, true)
    }

    @After
    fun stop() = backend.close()

    /** Event and error of each message the page receives back for [op]. */
    private fun events(op: String, sessionId: String = session) =
        post(activity, """{"v":1,"id":"m1","op":"$op","sessionId":"$sessionId"}""")
            .map { JSONObject(it).run { "${optString("event")} ${optString("error")}".trim() } }

    @Test
    fun purchaseOfAKnownSessionSucceedsAndConsumesTheOriginalReceipt() {
        val received = post(activity, """{"v":1,"id":"m1","op":"purchaseSubscription","sessionId":"$session"}""")
        assertEquals(listOf("purchaseStarted", "purchaseSucceeded"), received.map { JSONObject(it).getString("event") })
        assertEquals(listOf(session, session), received.map { JSONObject(it).getString("sessionId") })
        assertEquals(listOf(good.copy(sessionId = "")), store.consumed)
    }

    @Test
    fun purchaseOfASessionTheBackendDoesNotKnowFails() {
        // The unknown session fails at lookup, before the store is asked, so no purchaseStarted
        // comes first.
        assertEquals(listOf("purchaseFailed invalid_or_expired_session"), events("purchaseSubscription", "u".repeat(43)))
    }

    @Test
    fun purchaseWithAReceiptTheBackendRefusesFailsWithItsError() {
        store.sale = { refused to null }
        assertEquals(listOf("purchaseStarted", "purchaseFailed product_mismatch"), events("purchaseSubscription"))
        // A refused receipt is not consumed.
        assertEquals(listOf<StoreReceipt>(), store.consumed)
    }

    @Test
    fun purchaseVerifiedWhileTheBackendIsUnreachableIsPending() {
        // Closing the stub during the sale lets the earlier lookup succeed but makes verification
        // unreachable. That case is reported as pending, not failed.
        store.sale = { backend.close(); good to null }
        assertEquals(listOf("purchaseStarted", "purchasePending network_failure"), events("purchaseSubscription"))
    }

    @Test
    fun purchaseEndingWithoutAReceiptIsNamedByItsError() {
        store.sale = { null to "user_canceled" }
        // With no receipt, the store's error names the event as well as the error.
        assertEquals(listOf("purchaseStarted", "user_canceled user_canceled"), events("purchaseSubscription"))
    }

    @Test
    fun receiptsNotPurchasedArePendingOrFailed() {
        // State 2 gives pending and state 1 gives failed, each with the same error, and the
        // restore still ends with purchasesRestored.
        store.restored = listOf(good.copy(state = 2), good.copy(state = 1)) to null
        assertEquals(listOf("purchasePending invalid_purchase_state", "purchaseFailed invalid_purchase_state", "purchasesRestored"),
            events("restorePurchases"))
    }

    @Test
    fun restoreReportsOnceAfterEveryReceipt() {
        assertEquals(listOf("purchasesRestored"), events("restorePurchases"))
        store.restored = listOf(good, refused, good) to null
        // Receipts are reported in order, and a refused one does not stop the rest.
        assertEquals(listOf("purchaseSucceeded", "purchaseFailed product_mismatch", "purchaseSucceeded", "purchasesRestored"),
            events("restorePurchases"))
    }

    @Test
    fun failedRestoreGivesItsErrorOrRestoreFailed() {
        store.restored = null to "store_unavailable"
        assertEquals(listOf("purchaseFailed store_unavailable"), events("restorePurchases"))
        // With neither receipts nor an error, the error falls back to restore_failed.
        store.restored = null to null
        assertEquals(listOf("purchaseFailed restore_failed"), events("restorePurchases"))
    }
}
