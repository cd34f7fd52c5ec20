/*
 * Checks the WebView that a launch sets up: loaded with the shop, scripts and DOM storage on, file
 * and content access off, a user agent ending in /direct, and one message listener limited to the
 * shop's origin. Also checks that web contents debugging follows the app's debuggable flag.
 */
package ir.melvemex.app

import android.content.pm.ApplicationInfo
import org.chromium.support_lib_glue.ShadowProviderWebView
import org.chromium.support_lib_glue.listeners
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun launchLoadsTheShopWithLockedDownSettingsAndTheBridge() {
        val webView = webView(launch().get())
        assertEquals("https://app.webshop.example/", shadowOf(webView).lastLoadedUrl)
        with(webView.settings) {
            assertTrue(javaScriptEnabled)
            assertTrue(domStorageEnabled)
            assertFalse(allowFileAccess)
            assertFalse(allowContentAccess)
            assertTrue(userAgentString.endsWith("/direct"))
        }
        // single fails unless exactly one listener was registered on this WebView.
        assertEquals(listOf("https://app.webshop.example"), listeners.single { it.webView === webView }.allowedOriginRules)
    }

    @Test
    fun pagesCanBeDebuggedOnlyInADebuggableBuild() {
        launch()
        assertFalse(ShadowProviderWebView.debuggingEnabled)
        // Set on the shared application between the two launches, so only the second launch sees
        // it.
        RuntimeEnvironment.getApplication().applicationInfo.flags += ApplicationInfo.FLAG_DEBUGGABLE
        launch()
        assertTrue(ShadowProviderWebView.debuggingEnabled)
    }
}
