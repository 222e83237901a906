package com.wellatix.android

import android.app.Activity
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The app's start, as the launcher does it: the manifest's launcher activity, then whatever it
 * starts. Also the README's start command: it prints the activity shown and the URL it loaded.
 */
@RunWith(AndroidJUnit4::class)
class StartAppTest {
    @Test
    fun launcherShowsSplashThenBootsTheWebAdmin() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        Page.installWebView()
        @Suppress("UNCHECKED_CAST")
        val splash = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup().get()
        val deadline = System.currentTimeMillis() + 10_000
        while (!splash.isFinishing && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(5)
        }
        assertTrue("the splash finishes itself", splash.isFinishing)
        val next = shadowOf(splash).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val shown = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
        val url = shadowOf((shown as MainActivity).bridge.webView).lastLoadedUrl
        println("Launcher activity: ${splash.javaClass.simpleName}\nShowing: ${shown.javaClass.simpleName}\nWebView loaded: $url")
        assertEquals("https://www.shopapp.example/entrar", url)
    }
}
