package com.wellatix.android

import android.content.pm.PackageInfo
import android.os.Looper
import com.getcapacitor.MessageHandler
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView

/** The web admin's side of the bridge: messages to `androidBridge`, answers from `fromNative`. */
class Page(private val controller: ActivityController<MainActivity>) {
    /** The activity shown now: a recreated one replaces the first. */
    val activity: MainActivity get() = controller.get()
    private val webView get() = activity.bridge.webView
    /** Everything the bridge has evaluated in the page, in order. */
    val scripts = mutableListOf<String>()
    private var nextId = 100

    fun send(method: String, options: String = "{}"): String {
        val id = (nextId++).toString()
        val handler = shadowOf(webView).getJavascriptInterface("androidBridge") as MessageHandler
        handler.postMessage("""{"callbackId":"$id","pluginId":"WellatixPrint","methodName":"$method","options":$options,"type":"message"}""")
        return id
    }

    /** The plugin's answers to callback [id], waiting until [count] have come. */
    fun answers(id: String, count: Int = 1, timeoutMs: Long = 10_000): List<JSONObject> {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            val found = scripts.map { JSONObject(it.substringAfter("fromNative(").removeSuffix(")")) }
                .filter { it.optString("callbackId") == id }
            if (found.size >= count || System.currentTimeMillis() > deadline) return found
            pump()
        }
    }

    fun call(method: String, options: String = "{}"): JSONObject = answers(send(method, options)).single()

    /** Runs one task of the main looper (or waits a little), keeping each script the bridge evaluates. */
    fun pump() {
        val looper = shadowOf(Looper.getMainLooper())
        if (looper.isIdle) Thread.sleep(5) else looper.runOneTask()
        val last = shadowOf(webView).lastEvaluatedJavascript
        if (last != null && scripts.lastOrNull() !== last) scripts.add(last)
    }

    companion object {
        /** A WebView package is installed, as on any device. */
        fun installWebView() {
            ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
                packageName = "com.google.android.webview"
                versionName = "124.0.6367.82"
            })
        }

        fun open(): Page {
            installWebView()
            return Page(Robolectric.buildActivity(MainActivity::class.java).setup())
        }
    }
}
