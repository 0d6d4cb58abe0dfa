/*
 * Hosts the Compose history list screen. It applies the saved locale to the context and sets up
 * MotionDataManager before any content is shown.
 */
package com.example.myapplication

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.example.myapplication.ui.theme.MyApplicationTheme

class HistoryListActivity : ComponentActivity() {
    /**
     * Wrapping here, before onCreate, makes resources resolve in the saved locale.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.wrapContextWithSavedLocale(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContent, so setup is done before the screen first composes.
        MotionDataManager.init(applicationContext)
        setContent {
            MyApplicationTheme {
                // Back closes this activity.
                HistoryListScreen(
                    onBack = { finish() }
                )
            }
        }
    }
}
