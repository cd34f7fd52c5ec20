/*
 * Hosts one full-screen WebView that is locked to a single HTTPS host, and connects that page's
 * JSON messages to a BillingProvider and a backend. A page message comes in through the web
 * message listener, and handleMessage checks it. For a purchase, a backend lookup runs on the
 * worker thread, then billing.purchase runs on the UI thread, and processReceipt verifies the
 * result on the worker before replying with events. The ready flag, set by the billing.start
 * callback, gates purchase and restore requests. pendingAudioPermission links onPermissionRequest
 * to onRequestPermissionsResult. onDestroy closes billing, stops the worker and destroys the view.
 */
package ir.melvemex.app

import android.Manifest
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.TextView

import androidx.activity.ComponentActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

import org.json.JSONObject

class MainActivity : ComponentActivity() {
    /**
     * Only the host of this URI is compared in origin checks; scheme and port are tested
     * separately against https and -1 or 443.
     */
    private val appOrigin = Uri.parse("https://app.webshop.example/")
    /**
     * A single background thread runs every backend lookup and verification, so those calls run
     * one at a time in submission order.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private lateinit var billing: BillingProvider
    private lateinit var webView: WebView
    /**
     * While this is false, purchase and restore requests are answered with billing_unavailable
     * instead of being queued.
     */
    private var ready = false
    /**
     * Holds one WebView audio request while the runtime permission dialog is open. A newer request
     * denies the held one and replaces it.
     */
    private var pendingAudioPermission: android.webkit.PermissionRequest? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Short-edges cutout mode needs API 28; older versions keep the default cutout behavior.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
        billing = createBillingProvider(this)
        android.util.Log.d("MoniqoBilling", "Calling billing.start...")
        billing.start { ok -> ready=ok; android.util.Log.d("MoniqoBilling", "BillingProvider initialized ready=$ok") }
        webView = WebView(this)
        webView.setBackgroundColor(Color.parseColor("#0B0B0B"))
        with(webView.settings) {
            // File and content access are off and mixed content is never allowed, so only network
            // content loads; popups and extra windows are disabled so navigation stays in this one
            // view.
            javaScriptEnabled = true; domStorageEnabled = true; allowFileAccess = false
            allowContentAccess = false; allowFileAccessFromFileURLs=false; allowUniversalAccessFromFileURLs=false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW; javaScriptCanOpenWindowsAutomatically=false; setSupportMultipleWindows(false)
            userAgentString = "$userAgentString MoniqoStore/direct"
        }
        // Remote WebView debugging is on only when the app is built debuggable.
        WebView.setWebContentsDebuggingEnabled(applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)

        webView.webChromeClient = object : WebChromeClient() {
            override fun onPermissionRequest(request: android.webkit.PermissionRequest) {
                // Verify origin
                if (request.origin.scheme == "https" && request.origin.host == appOrigin.host && listOf(-1, 443).contains(request.origin.port)) {
                    // The request passes only if every requested resource is audio capture; asking
                    // for anything else, such as video, denies the whole request.
                    var onlyAudioCapture = true
                    for (res in request.resources) {
                        if (res != android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE) {
                            onlyAudioCapture = false
                            break
                        }
                    }
                    if (onlyAudioCapture) {
                        // If RECORD_AUDIO is already held, the page gets audio at once; otherwise
                        // the request is parked and the system dialog is shown.
                        val granted = checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                        if (granted) {
                            request.grant(arrayOf(android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE))
                        } else {
                            pendingAudioPermission?.deny()
                            pendingAudioPermission = request
                            // Request code 7 must match the check in onRequestPermissionsResult,
                            // which grants or denies the parked request.
                            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 7)
                        }
                    } else {
                        request.deny()
                    }
                } else {
                    request.deny()
                }
            }
        }

        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val u = request.url
                // Uri.getPort gives -1 when no port is written, so both the bare host and an
                // explicit :443 count as the app origin.
                val sameOrigin = u.scheme == "https" && u.host == appOrigin.host &&
                    listOf(-1,443).contains(u.port)
                // Returning false lets the WebView load same-origin navigations itself.
                if (sameOrigin) return false
                // Other http or https links in the main frame open externally through ACTION_VIEW;
                // subframe navigations and other schemes are only blocked, because true is
                // returned either way.
                if (request.isForMainFrame && (u.scheme == "https" || u.scheme == "http")) {
                    startActivity(Intent(Intent.ACTION_VIEW, u))
                }
                return true
            }
            override fun onReceivedSslError(view: WebView, handler: android.webkit.SslErrorHandler, error: android.net.http.SslError) {
                // Any certificate error cancels the load instead of proceeding.
                handler.cancel()
            }
        }
        // Without message listener support there is no bridge, so a text notice replaces the
        // content and onCreate returns before any page loads.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            setContentView(TextView(this).apply { text = "This Android WebView cannot support secure billing." }); return
        }
        // The object is injected only into frames whose origin matches the allowed rule; the
        // callback repeats the host check and also requires the main frame. Null data becomes an
        // empty string, which then fails JSON parsing and is dropped.
        WebViewCompat.addWebMessageListener(webView, "MoniqoBilling", setOf("https://${appOrigin.host}")) {
            _, message, sourceOrigin, isMainFrame, reply ->
            android.util.Log.d("MoniqoBilling", "WebMessage received from ${sourceOrigin} (mainFrame=${isMainFrame}): ${message.data}")
            if (isMainFrame && sourceOrigin.scheme=="https" && sourceOrigin.host==appOrigin.host) handleMessage(message.data.orEmpty(), reply)
        }
        val container = FrameLayout(this).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setBackgroundColor(Color.parseColor("#0B0B0B")); addView(webView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
        ViewCompat.setOnApplyWindowInsetsListener(container) { _, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.displayCutout())
            // Top and side padding keep content clear of the status bar and cutout; the bottom is
            // left at zero so the page reaches the bottom edge.
            container.setPadding(bars.left, bars.top, bars.right, 0); insets
        }
        window.statusBarColor = Color.parseColor("#0B0B0B")
        WindowCompat.getInsetsController(window, window.decorView)?.isAppearanceLightStatusBars = false
        setContentView(container); webView.loadUrl("https://app.webshop.example/")
    }

    /**
     * Builds a version-1 envelope in which event, sessionId and error appear only when non-empty,
     * and only responses carry environment "direct". Example:
     * send(reply,"event",event="purchaseStarted",sessionId=s) posts
     * {"v":1,"kind":"event","id":"","event":"purchaseStarted","sessionId":s}. Posting is moved to
     * the UI thread, so worker-thread callers can use it.
     */
    private fun send(reply: JavaScriptReplyProxy, kind: String, id: String = "", event: String = "", sessionId: String = "", error: String = "") {
        val env = JSONObject().put("v",1).put("kind",kind).put("id",id)
        if (event.isNotEmpty()) env.put("event",event); if (sessionId.isNotEmpty()) env.put("sessionId",sessionId); if (error.isNotEmpty()) env.put("error",error)
        if (kind == "response") env.put("environment", "direct")
        android.util.Log.d("MoniqoBilling", "Sending to WebView: $env")
        runOnUiThread { reply.postMessage(env.toString()) }
    }

    /**
     * A message that fails any check is dropped with only a log line, and the page gets no reply:
     * over 512 characters, not parseable as JSON, v other than 1 (optInt gives 0 when it is
     * missing), or an id outside 1..64 characters.
     */
    private fun handleMessage(raw: String, reply: JavaScriptReplyProxy) {
        android.util.Log.d("MoniqoBilling", "handleMessage raw: $raw")
        if (raw.length>512) {
            android.util.Log.w("MoniqoBilling", "Message too long: ${raw.length}")
            return
        }
        val json = try{JSONObject(raw)}catch(e: Exception){
            android.util.Log.e("MoniqoBilling", "JSON parse error", e)
            return
        }
        if (json.optInt("v") != 1) {
            android.util.Log.w("MoniqoBilling", "Invalid version: ${json.optInt("v")}")
            return
        }
        val id=json.optString("id"); if(id.length !in 1..64) {
            android.util.Log.w("MoniqoBilling", "Invalid id length: ${id.length}")
            return
        }
        android.util.Log.d("MoniqoBilling", "Operation: ${json.optString("op")}, id=$id, ready=$ready")
        // A missing or unknown op gets no reply. Only getEnvironment echoes the request id; every
        // event below is sent with an empty id.
        when(json.optString("op")){
            "getEnvironment" -> send(reply,"response",id)
            "restorePurchases" -> {
                if(!ready){send(reply,"event",event="purchaseFailed",error="billing_unavailable");return}
                billing.restore { receipts, error ->
                    android.util.Log.d("MoniqoBilling", "billing.restore callback: receipts=${receipts?.size}, error=$error")
                    if(receipts==null){send(reply,"event",event="purchaseFailed",error=error?:"restore_failed");return@restore}
                    if(receipts.isEmpty()){send(reply,"event",event="purchasesRestored");return@restore}
                    // Each receipt calls done exactly once, whether it fails early or finishes
                    // backend verification. With 3 receipts the counter goes 3, 2, 1, 0, and only
                    // the completion that reaches 0 sends purchasesRestored. The counter is atomic
                    // because completions run on different threads.
                    val pending=AtomicInteger(receipts.size)
                    receipts.forEach{receipt->processReceipt(receipt,reply){if(pending.decrementAndGet()==0)send(reply,"event",event="purchasesRestored")}}
                }
            }
            "purchaseSubscription" -> {
                val sessionId=json.optString("sessionId")
                android.util.Log.d("MoniqoBilling", "purchaseSubscription: sessionId=$sessionId, ready=$ready")
                // The session id must be exactly 43 characters from letters, digits, underscore
                // and hyphen. A 42-character id fails here, and that reply carries no sessionId.
                if(!sessionId.matches(Regex("[A-Za-z0-9_-]{43}"))){
                    android.util.Log.e("MoniqoBilling", "Invalid sessionId format: $sessionId")
                    send(reply,"event",event="purchaseFailed",error="invalid_session")
                    return
                }
                if(!ready){
                    android.util.Log.e("MoniqoBilling", "Billing provider is NOT ready")
                    send(reply,"event",event="purchaseFailed",sessionId=sessionId,error="billing_unavailable")
                    return
                }
                worker.execute{
                    android.util.Log.d("MoniqoBilling", "Looking up session $sessionId with backend...")
                    // The lookup blocks on the backend, so it runs on the worker; any exception is
                    // treated the same as a null product.
                    val productId=try{BackendApi.lookup(sessionId)}catch(e:Exception){
                        android.util.Log.e("MoniqoBilling", "BackendApi lookup exception", e)
                        null
                    }
                    android.util.Log.d("MoniqoBilling", "BackendApi lookup result for $sessionId: product=$productId")
                    if(productId==null){
                        android.util.Log.e("MoniqoBilling", "Product lookup returned null or market mismatch")
                        send(reply,"event",event="purchaseFailed",sessionId=sessionId,error="invalid_or_expired_session")
                        return@execute
                    }
                    // purchaseStarted is sent before billing.purchase is called, both on the UI
                    // thread.
                    runOnUiThread{
                        android.util.Log.d("MoniqoBilling", "Emitting purchaseStarted and calling billing.purchase...")
                        send(reply,"event",event="purchaseStarted",sessionId=sessionId)
                        billing.purchase(productId,sessionId){receipt,error->
                            android.util.Log.d("MoniqoBilling", "billing.purchase callback: receipt=$receipt, error=$error")
                            if(receipt==null){send(reply,"event",event=error?:"purchaseFailed",sessionId=sessionId,error=error?:"billing_failed")}
                            else processReceipt(receipt,reply,sessionId)
                        }
                    }
                }
            }
        }
    }

    /**
     * An explicit session id from a purchase takes precedence over the one stored in the receipt;
     * restored receipts use their own. Only state 0 continues; state 2 reports purchasePending and
     * any other state reports purchaseFailed. Each early exit calls done before returning.
     */
    private fun processReceipt(receipt: StoreReceipt, reply: JavaScriptReplyProxy, activeSessionId: String? = null, done: () -> Unit = {}) {
        val sessionId = activeSessionId ?: receipt.sessionId
        android.util.Log.d("MoniqoBilling", "processReceipt: state=${receipt.state}, productId=${receipt.productId}, sessionId=$sessionId (receiptSessionId=${receipt.sessionId})")
        if(receipt.state!=0){send(reply,"event",event=if(receipt.state==2)"purchasePending" else "purchaseFailed",sessionId=sessionId,error="invalid_purchase_state");done();return}
        if(!sessionId.matches(Regex("[A-Za-z0-9_-]{43}"))){send(reply,"event",event="purchaseFailed",sessionId=sessionId,error="invalid_receipt_payload");done();return}
        worker.execute{
            try{
                android.util.Log.d("MoniqoBilling", "Verifying receipt with backend...")
                // The backend receives the receipt with the chosen session id, but consume is
                // still given the receipt as passed in.
                val effectiveReceipt = if (receipt.sessionId != sessionId) receipt.copy(sessionId = sessionId) else receipt
                val (status,error)=BackendApi.verify(effectiveReceipt)
                android.util.Log.d("MoniqoBilling", "Backend verify result: status=$status, error=$error")
                // A 200 consumes the receipt on the UI thread and reports success. A status of 500
                // or above reports pending, and any other status fails with the backend's error.
                // An exception reports pending with network_failure, and finally runs done in
                // every case.
                if(status==200){
                    runOnUiThread{billing.consume(receipt)}
                    send(reply,"event",event="purchaseSucceeded",sessionId=sessionId)
                }
                else send(reply,"event",event=if(status >= 500)"purchasePending" else "purchaseFailed",sessionId=sessionId,error=error)
            }catch(e:Exception){
                android.util.Log.e("MoniqoBilling", "Backend verify network exception", e)
                send(reply,"event",event="purchasePending",sessionId=sessionId,error="network_failure")
            }finally{done()}
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed(){if(::webView.isInitialized&&webView.canGoBack())webView.goBack() else super.onBackPressed()}

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 7) {
            val req = pendingAudioPermission
            pendingAudioPermission = null
            // An empty results array counts as a denial. req is null if no request was parked, and
            // then nothing is answered.
            val granted = grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
            if (granted) {
                req?.grant(arrayOf(android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE))
            } else {
                req?.deny()
            }
        }
    }

    /**
     * shutdownNow drops worker tasks that have not started yet, so queued lookups or verifications
     * send no reply.
     */
    override fun onDestroy(){billing.close();worker.shutdownNow();if(::webView.isInitialized)webView.destroy();super.onDestroy()}
}
