/*
 * Opens MainActivity through Page and checks how the app boots. It covers the start URL chosen
 * from the NativeBoot preferences, registration of the print plugin with the bridge, the
 * print-settings button's placement under the status bar, and the notification permission request.
 * It also covers the bridge calls that store a store subdomain and recreate the activity.
 */
package com.wellatix.android

import android.Manifest
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class LaunchTest {
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val boot = app.getSharedPreferences(NativeBoot.PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * The last URL the bridge's WebView was asked to load.
     */
    private fun bootUrl(page: Page) = shadowOf(page.activity.bridge.webView).lastLoadedUrl

    @Test
    fun bootUrlPrefersPendingOnceThenLastStore() {
        // The pending URL is used by the first open only. The next open falls back to the stored
        // subdomain's login page.
        boot.edit().putString(NativeBoot.KEY_SUBDOMAIN, "loja1").putString(NativeBoot.KEY_PENDING_BOOT_URL, "https://loja1.shopapp.example/admin/pedidos").commit()
        val first = Page.open()
        assertEquals("https://loja1.shopapp.example/admin/pedidos", bootUrl(first))
        // The bridge config must allow navigation to the store-front wildcard host pattern.
        assertTrue(first.activity.bridge.config.allowNavigation.contains("*.shopfront.example"))
        assertEquals("https://loja1.shopapp.example/admin/login", bootUrl(Page.open()))
    }

    @Test
    fun pluginIsRegisteredWithTheBridge() {
        val answer = Page.open().call("rolesSameTarget")
        assertTrue(answer.getBoolean("success"))
        // An answer from a plugin method shows the plugin is registered. Nothing is saved in this
        // test, and the roles are reported as different.
        assertFalse(answer.getJSONObject("data").getBoolean("same"))
    }

    @Test
    fun printButtonOpensSettingsBelowTheStatusBar() {
        val activity = Page.open().activity
        val root = activity.findViewById<ViewGroup>(android.R.id.content)!!
        val found = ArrayList<View>()
        root.findViewsWithText(found, "Configuração de impressão do app", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        val button = found.single()
        ViewCompat.dispatchApplyWindowInsets(root, WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 63, 0, 0)).build())
        // The top margin is the status-bar inset plus 8 dp. At density 2.0 the margin is 16 px,
        // giving 63 + 16 = 79.
        val margin = Math.round(8 * activity.resources.displayMetrics.density)
        assertEquals(63 + margin, (button.layoutParams as FrameLayout.LayoutParams).topMargin)
        button.performClick()
        assertEquals(ConfigActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun notificationPermissionIsAskedOnlyWhenMissing() {
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(Page.open().activity).lastRequestedPermission.requestedPermissions)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Once granted, a new launch asks for nothing.
        assertNull(shadowOf(Page.open().activity).lastRequestedPermission)
    }

    @Test
    fun bootstrapNativeLoginStoresAndRebootsIntoTheStore() {
        val page = Page.open()
        val rejected = page.call("bootstrapNativeLogin", """{"url":"https://loja2.shopapp.example/admin"}""")
        assertFalse(rejected.getBoolean("success"))
        assertEquals("Faltou 'url' ou 'subdomain'.", rejected.getJSONObject("error").getString("message"))
        // A call missing the subdomain fails with that message and stores nothing.
        assertFalse(boot.contains(NativeBoot.KEY_SUBDOMAIN))

        val answer = page.call("bootstrapNativeLogin", """{"url":"https://loja2.shopapp.example/admin","subdomain":"loja2"}""")
        assertTrue(answer.getBoolean("success"))
        val before = page.activity
        // The plugin posts the recreate on its own thread just after answering, so wait for the post.
        val deadline = System.currentTimeMillis() + 5_000
        while (before === page.activity && System.currentTimeMillis() < deadline) {
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        assertTrue(before !== page.activity)
        assertEquals("https://loja2.shopapp.example/admin", bootUrl(page))
        // The given URL is used by the recreated activity only. A later launch goes to the stored
        // subdomain's login page.
        assertEquals("https://loja2.shopapp.example/admin/login", bootUrl(Page.open()))
    }

    @Test
    fun rememberStoreSubdomainIgnoresBlank() {
        val page = Page.open()
        assertTrue(page.call("rememberStoreSubdomain", """{"subdomain":" "}""").getBoolean("success"))
        // A blank subdomain still answers success but stores nothing.
        assertFalse(boot.contains(NativeBoot.KEY_SUBDOMAIN))
        assertTrue(page.call("rememberStoreSubdomain", """{"subdomain":"loja3"}""").getBoolean("success"))
        assertEquals("https://loja3.shopapp.example/admin/login", bootUrl(Page.open()))
    }
}
