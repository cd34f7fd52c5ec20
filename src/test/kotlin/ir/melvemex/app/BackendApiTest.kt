/*
 * Checks BackendApi against a BackendStub that holds three sessions. Each test instance starts its
 * own stub, points backend.url at it and closes it after the test. lookup should give a product
 * only for a direct session, and verify should give the stub's status with its error text.
 */
package ir.melvemex.app

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import stubs.backend.BackendStub
import stubs.backend.Session

class BackendApiTest {
    private val direct = "d".repeat(43)
    private val backend = BackendStub(mapOf(
        direct to Session("pro_monthly", "direct"),
        "play" to Session("pro_monthly", "play"),
        "blank" to Session("", "direct"),
    )).also { System.setProperty("backend.url", it.url) }

    @After
    fun stop() = backend.close()

    @Test
    fun lookupGivesTheProductOfDirectSessionsOnly() {
        assertEquals("pro_monthly", BackendApi.lookup(direct))
        assertNull(BackendApi.lookup("play"))
        assertNull(BackendApi.lookup("unknown"))
        // A direct session with an empty product also counts as no product.
        assertNull(BackendApi.lookup("blank"))
    }

    @Test
    fun verifyGivesTheBackendsStatusAndError() {
        assertEquals(200 to "", BackendApi.verify(StoreReceipt("pro_monthly", "token", direct)))
        assertEquals(409 to "product_mismatch", BackendApi.verify(StoreReceipt("pro_yearly", "token", direct)))
    }
}
