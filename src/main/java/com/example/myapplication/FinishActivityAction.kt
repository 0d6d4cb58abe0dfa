/*
 * Closes the control activity by calling finish on it.
 */
package com.example.myapplication

internal class FinishActivityAction(private val activity: ControlActivity) : () -> Unit {
    override fun invoke() {
        activity.finish()
    }
}
