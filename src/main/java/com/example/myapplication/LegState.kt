/*
 * Four plain states with no behaviour attached.
 */
package com.example.myapplication

enum class LegState {
    None,
    Waiting,
    Left,
    Right
}
