/*
 * Creates a new MutableState holding the default therapy mode label on each call.
 */
package com.example.myapplication

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ControlScreenTherapyModeInit : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("舒缓模式")
}
