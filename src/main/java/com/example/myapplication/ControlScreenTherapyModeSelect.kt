/*
 * Acts as a callback that stores each chosen therapy mode string in the shared state it was given.
 */
package com.example.myapplication

import androidx.compose.runtime.MutableState

/* class ControlScreenTherapyModeSelect โปรแกรมย่อยเปลี่ยน โหมดการรักษา*/
internal class ControlScreenTherapyModeSelect(private val therapyMode: MutableState<String>) :
    (String) -> Unit {
    override fun invoke(it: String) {
        therapyMode.value = it
    }
}
