/*
 * Passes the call on to the activity's stopVoiceRecognition.
 */
package com.example.myapplication

internal class StopVoiceRecognitionAction(private val activity: ControlActivity) : () -> Unit {
    override fun invoke() {
        activity.stopVoiceRecognition()
    }
}
