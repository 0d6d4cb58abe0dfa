/*
 * No-op callback shared as the default for ControlScreen's unused actions.
 */
package com.example.myapplication

/**
 * One shared instance, so the callback is the same object every time.
 */
internal object ControlScreenNoOp : () -> Unit {
    override fun invoke() = Unit
}
