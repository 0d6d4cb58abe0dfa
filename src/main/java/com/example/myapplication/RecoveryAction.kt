/*
 * Lists three recovery choices: do nothing, start a scan, or start a reconnect.
 */
package com.example.myapplication

enum class RecoveryAction {
    NONE,
    START_SCAN,
    START_RECONNECT
}
