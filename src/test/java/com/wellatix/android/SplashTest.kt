package com.wellatix.android

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class SplashTest {
    @get:Rule
    val rule = createAndroidComposeRule<SplashActivity>()

    @Test
    fun taglineAfterTheLogoThenMainActivityWithoutExitAnimation() {
        rule.mainClock.autoAdvance = false
        rule.onNodeWithText("Tu plan está listo").assertDoesNotExist()
        rule.mainClock.advanceTimeBy(1200)
        rule.onNodeWithText("Tu plan está listo").assertExists()
        assertFalse(rule.activity.isFinishing)
        rule.mainClock.advanceTimeBy(1000)
        val shadow = shadowOf(rule.activity)
        assertEquals(MainActivity::class.java.name, shadow.nextStartedActivity.component!!.className)
        assertTrue(rule.activity.isFinishing)
        assertEquals(0, shadow.pendingTransitionEnterAnimationResourceId)
    }
}
