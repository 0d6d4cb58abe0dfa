/*
 * Orders triples by their Int component, ascending; the two strings are ignored, so such ties
 * compare as equal.
 */
package com.example.myapplication

import java.util.Comparator

class KeywordPositionComparator : Comparator<Triple<Int, String, String>> {
    override fun compare(a: Triple<Int, String, String>, b: Triple<Int, String, String>): Int = 
        compareValues(a.first, b.first)
}
