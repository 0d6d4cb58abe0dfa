/*
 * Recenters a joystick knob by moving it to (centerPx, centerPx) and then reporting zero
 * displacement. For example, centerPx 120 puts the knob at (120, 120) and calls onMove(0, 0).
 */
package com.example.myapplication

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class JoystickRecenter(
    private val centerPx: Float,
    private val onMove: (Float, Float) -> Unit,
    private val knobPosition: MutableState<Offset>
) : () -> Unit {
    override fun invoke() {
        knobPosition.value = Offset(centerPx, centerPx)
        onMove(0f, 0f)
    }
}
