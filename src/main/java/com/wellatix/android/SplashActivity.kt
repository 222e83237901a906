/*
 * Shows an animated splash screen and then opens MainActivity. SplashActivity installs the system
 * splash and then sets Compose content. SplashScreenContent runs a timed sequence: a short wait,
 * one logo layer sliding and fading into place, a pause, the tagline fading in, and a final hold.
 * It then calls back, and the callback starts MainActivity with no transition animation.
 */
package com.wellatix.android

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

class SplashActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {

        // Instala el splash screen ANTES de que
        // la vista se inicialice.
        installSplashScreen()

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

                    // Finishing removes the splash from the back stack, so pressing back in
                    // MainActivity does not come back here.
                    finish()

                    /* sin animación de salida */
                    overridePendingTransition(0, 0)
                }
            }
        }
    }
}

@Composable
private fun SplashScreenContent(onFinished: () -> Unit) {
    // Runs from 0 to 1 and is remembered, so the recompositions caused by its own value changes do
    // not reset it.
    val progress = remember { Animatable(0f) }
    var showTagline by remember { mutableStateOf(false) }

    // Keyed on Unit, the sequence starts once when the content enters composition and is not
    // restarted on recomposition. From start to onFinished it takes 150 + 650 + 250 + 900 = 1950
    // ms, and the 700 ms tagline fade runs inside the last 900 ms wait.
    LaunchedEffect(Unit) {
        delay(150)
        progress.animateTo(1f, animationSpec = tween(durationMillis = 650, easing = FastOutSlowInEasing))
        delay(250)
        showTagline = true
        delay(900)
        onFinished()
    }

    Surface(modifier = Modifier.fillMaxSize(), color = Color(0xFF100F15)) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                // At progress 0 the x layer sits 46 dp right and 30 dp up and is invisible. At 0.5
                // it is 23 dp right, 15 dp up and half opaque. At 1 it lies exactly over the base
                // logo, which has the same width and is centered in the same Box.
                Box(contentAlignment = Alignment.Center) {
                    Image(
                        painter = painterResource(R.drawable.splash_logo_base),
                        contentDescription = null,
                        modifier = Modifier.width(280.dp)
                    )
                    // The "x" slides in from an offset and fades in as progress goes from 0 to 1
                    Image(
                        painter = painterResource(R.drawable.splash_logo_x),
                        contentDescription = null,
                        modifier = Modifier
                            .width(280.dp)
                            .offset(x = (46.dp) * (1f - progress.value), y = (-30.dp) * (1f - progress.value))
                                .graphicsLayer { alpha = progress.value }
                    )
                }
                Spacer(modifier = Modifier.height(20.dp))
                // While hidden, the tagline takes no space, so the centered column grows when it
                // appears. The Spacer always keeps 20 dp below the logo.
                AnimatedVisibility(visible = showTagline, enter = fadeIn(animationSpec = tween(700))) {
                    Text("Tu plan está listo", color = DelixTextSecondary)
                }
            }
        }
    }
}
