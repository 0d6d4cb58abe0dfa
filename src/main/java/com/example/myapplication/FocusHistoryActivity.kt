package com.example.myapplication

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.example.myapplication.ui.theme.MyApplicationTheme

class FocusHistoryActivity : ComponentActivity() {
    /**
     * The saved locale is applied to the base context before any resources are resolved.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.wrapContextWithSavedLocale(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The manager is initialised before setContent, so it is ready when the screen first
        // composes.
        FocusHistoryManager.init(applicationContext)
        setContent {
            MyApplicationTheme {
                FocusHistoryScreen(
                    onClose = { finish() }
                )
            }
        }
    }
}
