/*
 * Acts as a callback that writes each given running flag into the shared therapy state, so readers
 * of that state recompose.
 */
package com.example.myapplication

import androidx.compose.runtime.MutableState

/* class ControlScreenTherapyToggle โปรแกรมย่อยสำหรับการธิบายสิ่งที่จะเกิดขึ้น เมื่อเปิดหรือปิดบำบัด*/
internal class ControlScreenTherapyToggle(
    private val isTherapyRunning: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(isRunning: Boolean) {
        isTherapyRunning.value = isRunning
    }
}
