/*
 * Colors the status bar with the theme's primary color and chooses status-bar icons by that
 * color's brightness; invoke only delegates to applyStatusBarStyle, and with a null window nothing
 * happens.
 */
package com.example.myapplication

import android.view.View
import android.view.Window
import androidx.compose.material3.ColorScheme
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toArgb
import androidx.core.view.WindowCompat

internal class StatusBarStyleAction(private val window: Window?, private val colorScheme: ColorScheme, private val view: View) : () -> Unit {
    override fun invoke() {
        applyStatusBarStyle() // 这里调用了状态栏样式设置逻辑
    }

    // 这个方法负责设置状态栏的颜色和图标亮度
    fun applyStatusBarStyle() {
        // Luminance runs from 0 to 1, and above 0.5 the bar counts as light, so dark icons are
        // requested; white gives 1.0 and black gives 0.0.
        window?.let {
            it.statusBarColor = colorScheme.primary.toArgb() // 设置状态栏背景颜色

            // 根据主色亮度设置图标颜色
            WindowCompat.getInsetsController(it, view)
                .isAppearanceLightStatusBars = colorScheme.primary.luminance() > 0.5
        }
    }
}
