/*
 * Two legs; fromName maps exactly "RIGHT" to RIGHT and any other string to LEFT.
 */
package com.example.myapplication

enum class MotionLeg {
    LEFT,
    RIGHT;

    companion object {
        fun fromName(value: String): MotionLeg {
            return if (value == "RIGHT") RIGHT else LEFT
        }
    }
}
