/*
 * Shows the data statistics screen. It first applies the saved locale to the base context, then
 * opens the private "DataStats" preferences and initializes MotionDataManager. Finally it draws
 * DataScreen in the app theme with a status bar in the primary color. The preferences object is
 * passed to DataScreen, and going back finishes the activity.
 */
package com.example.myapplication

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import com.example.myapplication.ui.theme.MyApplicationTheme

class DataActivity : ComponentActivity() {
    private lateinit var sharedPreferences: SharedPreferences
    
    companion object {
        const val PREFS_NAME = "DataStats"
        const val KEY_TODAY_STEPS = "today_steps_"
        const val KEY_TODAY_CALORIES = "today_calories_"
        const val KEY_TODAY_USAGE_TIME = "today_usage_time_"  // 今日使用时间
    }

    /**
     * The locale has to be applied here, before the activity uses its context, so that strings
     * loaded later come from the saved language.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.wrapContextWithSavedLocale(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 初始化SharedPreferences
        sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        
        // 初始化MotionDataManager
        MotionDataManager.init(this)
        
        setContent {
            MyApplicationTheme {
                // 设置系统栏颜色
                val view = LocalView.current
                val window = this.window
                val backgroundColor = MaterialTheme.colorScheme.primary
                // SideEffect runs after each successful composition. It paints the status bar in
                // the primary color and turns off light status-bar appearance so the icons
                // contrast with that color.
                SideEffect {
                    window.statusBarColor = backgroundColor.toArgb()
                    WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = false
                }
                
                // 绘制数据页面，传递必要的参数
                DataScreen(
                    onBack = { finish() },
                    sharedPreferences = sharedPreferences
                )
            }
        }
    }
}
