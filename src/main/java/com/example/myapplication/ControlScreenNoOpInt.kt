/*
 * Do-nothing Int callback used as ControlScreen's default onPageChanged parameter.
 */
package com.example.myapplication

/**
 * Discards the Int argument; one shared instance for every use.
 */
internal object ControlScreenNoOpInt : (Int) -> Unit {
    override fun invoke(page: Int) = Unit
}
