/*
 * Posts bridge messages to a launched MainActivity as the shop's frame would, then compares the
 * texts the page gets back once the worker thread and main looper have settled. A valid
 * getEnvironment gets an answer that carries its id. Malformed messages, subframes and other
 * origins get nothing. Purchase and restore, with billing as launch leaves it, end in
 * purchaseFailed events with an empty id.
 */
package ir.melvemex.app

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    private val activity = launch().get()
    private val getEnvironment = """{"v":1,"id":"a1","op":"getEnvironment"}"""
    private val session = "s".repeat(43)

    @Test
    fun getEnvironmentAnswersWithItsIdAndTheDirectEnvironment() {
        assertEquals(listOf("""{"v":1,"kind":"response","id":"a1","environment":"direct"}"""), post(activity, getEnvironment))
    }

    @Test
    fun invalidMessagesAndOtherFramesGetNoReply() {
        // Each text breaks one rule: it is padded past a length limit, is not JSON, has no
        // version, has version 2, has an empty or 65-character id, or names an unknown op. Each
        // text also serves as its own failure message.
        listOf(
            """{"v":1,"id":"a1","op":"getEnvironment","pad":"${"x".repeat(480)}"}""",
            "getEnvironment",
            """{"id":"a1","op":"getEnvironment"}""",
            """{"v":2,"id":"a1","op":"getEnvironment"}""",
            """{"v":1,"id":"","op":"getEnvironment"}""",
            """{"v":1,"id":"${"i".repeat(65)}","op":"getEnvironment"}""",
            """{"v":1,"id":"a1","op":"deleteAccount"}""",
        ).forEach { assertEquals(it, listOf<String>(), post(activity, it)) }
        assertEquals(listOf<String>(), post(activity, getEnvironment, isMainFrame = false))
        assertEquals(listOf<String>(), post(activity, getEnvironment, origin = "https://other.example"))
    }

    @Test
    fun purchaseChecksTheSessionThenFindsBillingUnavailable() {
        // This id drops its first character and ends in '=' instead, so it still has 43
        // characters. It is rejected before billing is tried, so the event carries no sessionId.
        assertEquals(listOf("""{"v":1,"kind":"event","id":"","event":"purchaseFailed","error":"invalid_session"}"""),
            post(activity, """{"v":1,"id":"p1","op":"purchaseSubscription","sessionId":"${session.drop(1)}="}"""))
        assertEquals(listOf("""{"v":1,"kind":"event","id":"","event":"purchaseFailed","sessionId":"$session","error":"billing_unavailable"}"""),
            post(activity, """{"v":1,"id":"p2","op":"purchaseSubscription","sessionId":"$session"}"""))
    }

    @Test
    fun restoreFindsBillingUnavailable() {
        assertEquals(listOf("""{"v":1,"kind":"event","id":"","event":"purchaseFailed","error":"billing_unavailable"}"""),
            post(activity, """{"v":1,"id":"r1","op":"restorePurchases"}"""))
    }
}
