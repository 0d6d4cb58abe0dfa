/*
 * Which leg an action targets. fromName maps any string except exactly "RIGHT" to LEFT.
 */
package com.example.myapplication

enum class FocusLeg {
    LEFT,
    RIGHT;

    companion object {
        fun fromName(value: String): FocusLeg = if (value == RIGHT.name) RIGHT else LEFT
    }
}
