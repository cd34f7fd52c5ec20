/*
 * Launches with the provider reporting no features and checks that the activity shows only a text
 * screen, never loads the shop and registers no web message listener.
 */
package ir.melvemex.app

import android.webkit.WebView
import android.widget.TextView
import org.chromium.support_lib_glue.listeners
import org.chromium.support_lib_glue.supportedFeatures
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Its own class, so its own JVM: androidx.webkit reads the provider's features once. */
@RunWith(RobolectricTestRunner::class)
class FallbackTest {
    @Test
    fun withoutWebMessageListenerTheShopIsNotLoaded() {
        supportedFeatures = arrayOf()
        val activity = launch().get()
        val screen = screen(activity) as TextView
        assertEquals("This Android WebView cannot support secure billing.", screen.text.toString())
        // Read by reflection, since the content view is the text and not the WebView.
        val webView = field("webView").get(activity) as WebView
        assertNull(shadowOf(webView).lastLoadedUrl)
        assertTrue(listeners.isEmpty())
    }
}
