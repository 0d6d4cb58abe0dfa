/*
 * Hosts the Compose settings screen in its own activity and applies the user's saved language
 * before any resources load.
 */
package com.example.myapplication

import android.content.Context
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.example.myapplication.ui.theme.MyApplicationTheme

class SettingsActivity : ComponentActivity() {
    /**
     * attachBaseContext runs before onCreate, so wrapping here makes every resource lookup in this
     * activity use the saved locale.
     */
    override fun attachBaseContext(newBase: Context) {
        Log.d("SettingsActivity", "attachBaseContext - Wrapping context with saved locale.")
        val wrappedContext = LocaleHelper.wrapContextWithSavedLocale(newBase)
        super.attachBaseContext(wrappedContext)
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        setContent {
            MyApplicationTheme {
                // A back press on the screen finishes this activity and returns to the one that
                // started it.
                SettingsScreen(onBackPress = { finish() })
            }
        }
    }
}
