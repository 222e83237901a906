package com.wellatix.android

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface

// Tela de configuração separada.
class ConfigActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme(colorScheme = WellatixColorScheme) {
                Surface(color = MaterialTheme.colorScheme.background) {
                    // ConfigScreen decides when to close. Its callback finishes this activity and
                    // returns control to whatever launched it.
                    ConfigScreen(onClose = { finish() })
                }
            }
        }
    }
}
