/*
 * Sends one fixed three-byte frame through sendHexData, with no state change.
 */
package com.example.myapplication

internal class SendHexCode014Action(
    private val activity: ControlActivity
) : () -> Unit {
    override fun invoke() {
        activity.sendHexData(byteArrayOf(0x30, 0x31, 0x34))
    }
}
