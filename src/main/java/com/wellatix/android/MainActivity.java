/*
 * Starts the Capacitor web shell. Before the bridge exists, it builds a CapConfig whose server URL
 * comes from saved preferences. It then tints the WebView, overlays a native top-right button that
 * opens ConfigActivity, and asks for notification permission. The config must be assigned before
 * super.onCreate, since BridgeActivity reads it there. The button's top margin is recomputed from
 * status-bar insets each time the root view receives them.
 */
package com.wellatix.android;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.CapConfig;

public class MainActivity extends BridgeActivity {

    private static final int REQUEST_NOTIFICATIONS = 4202;
    private static final int TOPBAR_ICON_COLOR = 0xA6FFFFFF;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registering the plugin before super.onCreate lets the bridge include it when the bridge
        // is built.
        registerPlugin(WellatixPrintPlugin.class);
        this.config = new CapConfig.Builder(this)
            .setServerUrl(resolveBootUrl())
            .setAllowNavigation(NativeBoot.ALLOW_NAVIGATION)
            .create();

        // Only after this call is bridge set, so the WebView styling below must come after it.
        super.onCreate(savedInstanceState);

        bridge.getWebView().setBackgroundColor(Color.parseColor("#100F15"));

        addPrinterConfigButton();
        requestNotificationPermissionIfNeeded();
    }

    /**
     * Picks the start URL in priority order: a non-empty pending boot URL, else a login page on
     * the last saved subdomain, else a fixed entry page. A null string and an empty string are
     * both treated as absent.
     */
    private String resolveBootUrl() {
        SharedPreferences prefs = getSharedPreferences(NativeBoot.PREFS_NAME, MODE_PRIVATE);
        String pending = prefs.getString(NativeBoot.KEY_PENDING_BOOT_URL, null);
        if (pending != null && !pending.isEmpty()) {
            // The pending URL is used only once. After it is removed, the next launch falls back
            // to the subdomain or the default page.
            prefs.edit().remove(NativeBoot.KEY_PENDING_BOOT_URL).apply();
            return pending;
        }
        String lastStore = prefs.getString(NativeBoot.KEY_SUBDOMAIN, null);
        if (lastStore != null && !lastStore.isEmpty()) {
            // The saved subdomain becomes the leftmost host label of the login URL.
            return "https://" + lastStore + ".shopapp.example/admin/login";
        }
        return "https://www.shopapp.example/entrar";
    }

    /**
     * Android em API 33+ exige runtime permission para exibir notificações.
     */
    private void requestNotificationPermissionIfNeeded() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return;
        }
        // Asks only when the permission is not granted yet. The user's answer arrives
        // asynchronously, and this method does not wait for it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{ Manifest.permission.POST_NOTIFICATIONS },
                    REQUEST_NOTIFICATIONS
            );
        }
    }

    private void addPrinterConfigButton() {
        // Sizes are given in dp and converted to pixels with the screen density. At density 2.0,
        // the 36dp height becomes 72px.
        float density = getResources().getDisplayMetrics().density;
        int height = Math.round(36 * density);
        int paddingH = Math.round(12 * density);
        int iconSize = Math.round(18 * density);
        int gap = Math.round(6 * density);
        int marginTop = Math.round(8 * density);
        int marginRightExtra = Math.round(108 * density);

        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setGravity(Gravity.CENTER);
        container.setPadding(paddingH, 0, paddingH, 0);

        ImageView icon = new ImageView(this);
        icon.setImageResource(R.drawable.ic_settings_gear);
        icon.setColorFilter(TOPBAR_ICON_COLOR);
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(iconSize, iconSize);
        iconLp.setMarginEnd(gap);
        icon.setLayoutParams(iconLp);
        container.addView(icon);

        TextView label = new TextView(this);
        label.setText("Impressão");
        label.setTextColor(TOPBAR_ICON_COLOR);
        label.setTextSize(13);
        label.setTypeface(label.getTypeface(), android.graphics.Typeface.BOLD);
        container.addView(label);

        container.setContentDescription("Configuração de impressão do app");
        container.setLayoutParams(new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, height));

        container.setOnClickListener(v ->
            startActivity(new Intent(this, ConfigActivity.class)));

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, height);
        // Anchors the button to the top-end corner of the content frame, with its end margin
        // holding it 108dp in from that edge.
        lp.gravity = Gravity.TOP | Gravity.END;
        lp.setMargins(0, marginTop, marginRightExtra, 0);
        container.setLayoutParams(lp);

        ViewGroup rootView = findViewById(android.R.id.content);
        rootView.addView(container);
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.statusBars());
            // This cast holds because the params set above are FrameLayout.LayoutParams.
            FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) container.getLayoutParams();
            // The top margin is the status-bar height plus 8dp. For example, a 48px bar at density
            // 2.0 gives 48 + 16 = 64px.
            p.topMargin = bars.top + marginTop;
            container.setLayoutParams(p);
            // The insets are returned as received, so they still reach the other views.
            return insets;
        });
    }
}
