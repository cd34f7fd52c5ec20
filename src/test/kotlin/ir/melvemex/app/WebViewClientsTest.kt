/*
 * Reaches the WebViewClient and WebChromeClient that MainActivity installed through Robolectric
 * shadows and calls them with hand-built requests. navigate asks shouldOverrideUrlLoading about
 * one URL, where true means the app took over the load. Request is a page's permission request
 * that records its answer. The tests cover which navigations stay, open outside or are blocked, as
 * well as TLS errors and back handling. They also check microphone grants, which go to the shop
 * only through the app's runtime permission with request code 7.
 */
package ir.melvemex.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebViewClientsTest {
    private val controller = launch()
    private val activity = controller.get()
    private val webView = webView(activity)

    private fun navigate(url: String, mainFrame: Boolean = true): Boolean =
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, object : WebResourceRequest {
            // Only the URL and the frame vary; the other fields describe a tapped GET.
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = mainFrame
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = mapOf<String, String>()
        })

    /** A page's request; answer is the granted resources, empty once denied, null while unanswered. */
    private inner class Request(private val origin: String, private vararg val asked: String) : PermissionRequest() {
        var answer: List<String>? = null
        override fun getOrigin() = Uri.parse(origin)
        override fun getResources() = arrayOf(*asked)
        override fun grant(resources: Array<String>) { answer = resources.toList() }
        override fun deny() { answer = listOf() }
        // Returns the request itself, so answer can be read at once or after a permission result
        // arrives.
        fun ask() = apply { shadowOf(webView).webChromeClient.onPermissionRequest(this) }
    }

    private val audio = PermissionRequest.RESOURCE_AUDIO_CAPTURE

    @Test
    fun appPagesStayOtherWebPagesOpenOutsideAndTheRestIsBlocked() {
        // The shop's own pages load in place, with or without the explicit default port 443.
        assertFalse(navigate("https://app.webshop.example/plans"))
        assertFalse(navigate("https://app.webshop.example:443/plans"))
        assertNull(shadowOf(activity).nextStartedActivity)
        // Another port, plain http or another host each count as outside and open in an
        // ACTION_VIEW intent for the same URL.
        for (url in listOf("https://app.webshop.example:8443/", "http://app.webshop.example/", "https://help.example/")) {
            assertTrue(navigate(url))
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(Uri.parse(url), intent.data)
        }
        // A foreign subframe and an intent: URL are blocked outright. The closing check shows that
        // neither opened anything, since each earlier intent was already taken from the queue.
        assertTrue(navigate("https://ads.example/", mainFrame = false))
        assertTrue(navigate("intent://pay#Intent;end"))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun tlsErrorsCancelTheLoad() {
        var cancelled = false
        val handler = object : SslErrorHandler() {
            override fun cancel() { cancelled = true }
            // Any call to proceed fails the test.
            override fun proceed() = throw AssertionError("proceeded")
        }
        // The error is for the shop's own URL, so even the shop's page is cancelled on a TLS
        // error.
        shadowOf(webView).webViewClient.onReceivedSslError(webView, handler, SslError(SslError.SSL_UNTRUSTED, null as SslCertificate?, "https://app.webshop.example/"))
        assertTrue(cancelled)
    }

    @Test
    fun theShopGetsTheMicrophoneOnceTheAppHoldsIt() {
        val held = Request("https://app.webshop.example", audio).ask()
        // The app does not hold RECORD_AUDIO yet, so the request waits while the activity asks for
        // it.
        assertNull(held.answer)
        with(shadowOf(activity).lastRequestedPermission) {
            assertEquals(7, requestCode)
            assertEquals(listOf(Manifest.permission.RECORD_AUDIO), requestedPermissions.toList())
        }
        activity.onRequestPermissionsResult(7, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(listOf(audio), held.answer)

        val cancelled = Request("https://app.webshop.example:443", audio).ask()
        // The :443 origin counts as the shop. Empty result arrays, as when the dialog is
        // dismissed, deny the waiting request.
        activity.onRequestPermissionsResult(7, arrayOf(), intArrayOf())
        assertEquals(listOf<String>(), cancelled.answer)

        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Once the app holds the permission, the request is granted at once.
        assertEquals(listOf(audio), Request("https://app.webshop.example", audio).ask().answer)
    }

    @Test
    fun otherOriginsAndOtherResourcesAreDenied() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        assertEquals(listOf<String>(), Request("https://other.example", audio).ask().answer)
        // Asking for video along with audio denies the whole request, not just the video part.
        assertEquals(listOf<String>(), Request("https://app.webshop.example", audio, PermissionRequest.RESOURCE_VIDEO_CAPTURE).ask().answer)
    }

    @Test
    fun backGoesBackInTheWebViewElseFinishes() {
        shadowOf(webView).setCanGoBack(true)
        activity.onBackPressed()
        // Back with history goes back one page and keeps the activity.
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(webView).setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun destroyDestroysTheWebView() {
        controller.destroy()
        assertTrue(shadowOf(webView).wasDestroyCalled())
    }
}
