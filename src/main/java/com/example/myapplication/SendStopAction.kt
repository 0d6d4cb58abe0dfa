/*
 * Sends the named STOP command through the activity; no local state changes.
 */
package com.example.myapplication

internal class SendStopAction(private val activity: ControlActivity) : () -> Unit {
    override fun invoke() {
        activity.sendCommand("STOP")
    }
}
