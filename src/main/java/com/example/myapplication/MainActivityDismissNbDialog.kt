/*
 * Dialog dismiss handler that keeps the activity whose device-count dialog flag it clears.
 */
package com.example.myapplication


internal class MainActivityDismissNbDialog(
    private val activity: MainActivity
) : Function0<Unit> {
    /**
     * Dismiss callback that hides the device-count dialog by clearing its flag.
     */
    override fun invoke() {
        activity.showNbDevicesDialog = false
    }

}
