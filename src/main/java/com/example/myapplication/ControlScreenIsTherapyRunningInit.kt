/*
 * Creates a new Compose MutableState for therapy running, starting at false, on each call.
 */
package com.example.myapplication

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ControlScreenIsTherapyRunningInit : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
