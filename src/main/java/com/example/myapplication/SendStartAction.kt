/*
 * Sends the named START command through the activity; no local state changes.
 */
package com.example.myapplication

internal class SendStartAction(private val activity: ControlActivity) : () -> Unit {
    override fun invoke() {
        activity.sendCommand("START")
    }
}
