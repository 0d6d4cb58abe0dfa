/*
 * Orders pairs by their Int second value in ascending order and ignores the first value.
 */
package com.example.myapplication

import java.util.Comparator

class SequentialCommandComparator : Comparator<Pair<*, Int>> {
    override fun compare(a: Pair<*, Int>, b: Pair<*, Int>): Int = compareValues(a.second, b.second)
}
