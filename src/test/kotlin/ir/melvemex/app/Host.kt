package ir.melvemex.app

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import java.util.concurrent.ExecutorService
import org.chromium.support_lib_glue.postMessage
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Launches MainActivity as Android does, from the launcher. */
fun launch(): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup()

/** The view that the activity set as its content. */
fun screen(activity: MainActivity): View = (activity.findViewById<View>(android.R.id.content) as ViewGroup).getChildAt(0)

/** The WebView of a launched activity that shows the shop. */
fun webView(activity: MainActivity) = (screen(activity) as ViewGroup).getChildAt(0) as WebView

/** A private field of the activity, opened for the test's own call. */
fun field(name: String): java.lang.reflect.Field = MainActivity::class.java.getDeclaredField(name).apply { isAccessible = true }

/** Runs what the activity handed to its worker thread and what came back to the main looper, until both are still. */
fun settle(activity: MainActivity) {
    val worker = field("worker").get(activity) as ExecutorService
    val looper = shadowOf(Looper.getMainLooper())
    do {
        worker.submit {}.get()
        val posted = !looper.isIdle
        looper.idle()
    } while (posted)
}

/** Posts [message] as a frame of the shop would and returns what the page receives back. */
fun post(activity: MainActivity, message: String, origin: String = "https://app.webshop.example", isMainFrame: Boolean = true): List<String> {
    val received = postMessage(webView(activity), message, origin, isMainFrame)
    settle(activity)
    return received
}
