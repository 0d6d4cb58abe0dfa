package com.example.myapplication


internal class MainActivityOnCreate_2_1_2(
    private val activity: MainActivity
) : Function0<Unit> {
    /**
     * Dismiss callback that hides the device-count dialog by clearing its flag.
     */
    override fun invoke() {
        activity.showNbDevicesDialog = false
    }

}
