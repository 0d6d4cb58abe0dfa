/*
 * Tests whether a triple's first element equals the stored position.
 */
package com.example.myapplication

class ExistingPosPredicate(private val existingPos: Int) : (Triple<Int, String, String>) -> Boolean {
    override fun invoke(it: Triple<Int, String, String>): Boolean = it.first == existingPos
}
