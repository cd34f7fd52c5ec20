/*
 * Part of the WebView provider stand-in: Robolectric's WebView with the class loader that holds
 * the stand-in's glue, where androidx.webkit looks for the provider.
 */
package org.chromium.support_lib_glue

import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class ShadowProviderWebView : ShadowWebView() {
    companion object {
        @JvmStatic
        @Implementation
        fun getWebViewClassLoader(): ClassLoader = ShadowProviderWebView::class.java.classLoader

        /** What the app last passed to WebView.setWebContentsDebuggingEnabled, as the provider keeps it. */
        @JvmStatic
        var debuggingEnabled = false
            private set

        @JvmStatic
        @Implementation(methodName = "setWebContentsDebuggingEnabled")
        fun keepWebContentsDebuggingEnabled(enabled: Boolean) {
            debuggingEnabled = enabled
        }
    }
}
