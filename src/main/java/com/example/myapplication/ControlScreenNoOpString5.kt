package com.example.myapplication

/**
 * Discards the String argument; one shared instance for every use.
 */
internal object ControlScreenNoOpString5 : (String) -> Unit {
    override fun invoke(p1: String) = Unit
}
