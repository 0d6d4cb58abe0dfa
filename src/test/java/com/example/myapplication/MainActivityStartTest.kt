/*
 * Launches MainActivity with no Bluetooth setup and checks that the device screen shows the app
 * name, the disconnected state and the scan button.
 */
package com.example.myapplication

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityStartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsTheDeviceScreen() {
        val activity = compose.activity
        compose.onNodeWithText(activity.getString(R.string.app_name)).assertIsDisplayed()
        compose.onNodeWithText(activity.getString(R.string.state_disconnected)).assertIsDisplayed()
        compose.onNodeWithText(activity.getString(R.string.scan_start)).assertIsDisplayed()
    }
}
