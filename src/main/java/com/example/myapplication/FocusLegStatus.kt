/*
 * Five plain status values with no transition rules of their own.
 */
package com.example.myapplication

enum class FocusLegStatus {
    Idle,
    Running,
    Achieved,
    Missed,
    Stopped
}
