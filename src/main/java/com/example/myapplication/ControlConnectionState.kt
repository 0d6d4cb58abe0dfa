/*
 * Lists the control connection states, each with the string resource used to display it.
 */
package com.example.myapplication

enum class ControlConnectionState(val displayResId: Int) {
    DISCONNECTED(R.string.state_disconnected),
    CONNECTING(R.string.state_connecting),
    CONNECTED(R.string.state_connected),
    SEARCHING(R.string.control_status_searching),
    TIMEOUT(R.string.control_status_timeout),
    ERROR(R.string.control_status_error)
}
