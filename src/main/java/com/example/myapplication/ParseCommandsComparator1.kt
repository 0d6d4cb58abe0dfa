package com.example.myapplication

import java.util.Comparator

class ParseCommandsComparator1<T> : Comparator<Triple<Int, String, String>> {
    override fun compare(a: Triple<Int, String, String>, b: Triple<Int, String, String>): Int = 
        compareValues(a.first, b.first)
}
