/*
 * Do-nothing String callback used as ControlScreen's default onAssistModeChange parameter.
 */
package com.example.myapplication

/**
 * Discards the String argument; one shared instance for every use.
 */
internal object ControlScreenNoOpString : (String) -> Unit {
    override fun invoke(mode: String) = Unit
}
