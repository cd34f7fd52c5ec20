package ir.melvemex.app

import android.widget.TextView
import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start command (README): launches MainActivity as Android does, under Robolectric with the
 * WebView provider stand-in, prints what the screen shows, then posts each bridge message it is
 * given (arguments, or files of one JSON text a line) as the shop's main frame and prints what
 * the page receives back. JUnit only hosts the sandbox; surefire does not run this class.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val activity = launch().get()
        val screen = screen(activity)
        if (screen is TextView) return println(screen.text)
        println(shadowOf(webView(activity)).lastLoadedUrl)
        System.getProperty("bridge.messages").lines().filter { it.isNotBlank() }
            .forEach { message -> post(activity, message).forEach(::println) }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false")
            val messages = args.flatMap { if (File(it).isFile) File(it).readLines() else listOf(it) }
            System.setProperty("bridge.messages", messages.joinToString("\n"))
            val result = JUnitCore.runClasses(Start::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
