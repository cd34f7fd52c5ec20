/*
 * Stand-in for the WebView provider's support-library glue, the Chromium side that a device's
 * WebView APK holds and Robolectric's WebView lacks (without it androidx.webkit reports no
 * features). It answers androidx.webkit's boundary interfaces with reflection proxies, keeps the
 * web message listeners the app registers, and lets a caller post to them as a page would. It
 * delivers every post and leaves the origin checks to the app. ShadowProviderWebView, named in
 * robolectric.properties, hands androidx.webkit this class loader. Test class path only.
 */
@file:JvmName("SupportLibReflectionUtil")

package org.chromium.support_lib_glue

import android.net.Uri
import android.webkit.WebView
import java.lang.reflect.InvocationHandler
import java.util.Collections
import java.util.concurrent.Callable
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface

/**
 * What the provider reports. androidx.webkit reads it once a JVM, so a test's own call that
 * clears it must come before the first WebView.
 */
var supportedFeatures = arrayOf("WEB_MESSAGE_LISTENER")

class Listener(val webView: WebView, val allowedOriginRules: List<String>, val handler: InvocationHandler)

val listeners: MutableList<Listener> = Collections.synchronizedList(mutableListOf())

private fun unsupported(name: String): Nothing = throw UnsupportedOperationException(name)

fun createWebViewProviderFactory() = InvocationHandler { _, method, args ->
    when (method.name) {
        "getSupportedFeatures" -> supportedFeatures
        "createWebView" -> provider(args[0] as WebView)
        else -> unsupported(method.name)
    }
}

private fun provider(webView: WebView) = InvocationHandler { _, method, args ->
    if (method.name != "addWebMessageListener") unsupported(method.name)
    @Suppress("UNCHECKED_CAST")
    listeners += Listener(webView, (args[1] as Array<String>).toList(), args[2] as InvocationHandler)
    null
}

/**
 * Posts [data] to the listeners on [webView] as a frame of [origin] would, on the caller's
 * thread; returns the list that the texts the app posts back go into as they arrive.
 */
fun postMessage(webView: WebView, data: String, origin: String = "https://app.webshop.example", isMainFrame: Boolean = true): List<String> {
    val received = Collections.synchronizedList(mutableListOf<String>())
    val message = InvocationHandler { _, method, _ ->
        when (method.name) {
            "getData" -> data
            "getPorts" -> arrayOf<InvocationHandler>()
            else -> unsupported(method.name)
        }
    }
    val reply = InvocationHandler { _, method, args ->
        when (method.name) {
            "postMessage" -> received.add(args[0] as String).let { null }
            "getOrCreatePeer" -> (args[0] as Callable<*>).call()
            else -> unsupported(method.name)
        }
    }
    val onPostMessage = WebMessageListenerBoundaryInterface::class.java.methods.single { it.name == "onPostMessage" }
    listeners.filter { it.webView === webView }
        .forEach { it.handler.invoke(null, onPostMessage, arrayOf(webView, message, Uri.parse(origin), isMainFrame, reply)) }
    return received
}
