package com.example.myapplication

/**
 * Discards the Int argument; one shared instance for every use.
 */
internal object ControlScreenNoOpInt6 : (Int) -> Unit {
    override fun invoke(p1: Int) = Unit
}
