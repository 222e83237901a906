package com.wellatix.android

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.core.splashscreen.SplashScreen

class SplashActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {

        // Instala el splash screen ANTES de que
        // la vista se inicialice.
        SplashScreen.installSplashScreen(this)

        super.onCreate(savedInstanceState)

        setContent {
            MaterialTheme {
                SplashScreenContent {
                    startActivity(
                        Intent(
                            this,
                            MainActivity::class.java
                        )
                    )

                    // Finishing keeps the splash out of the back stack, so Back from MainActivity
                    // does not return here.
                    finish()

                    /* sin animación de salida */
                    overridePendingTransition(0, 0)
                }
            }
        }
    }
}
