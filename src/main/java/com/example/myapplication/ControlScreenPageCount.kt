/*
 * Reports three pager pages, one for each branch in ControlScreenPageContent.
 */
package com.example.myapplication

internal object ControlScreenPageCount : () -> Int {
    override fun invoke(): Int = 3  // 治疗页、标准模式页、地图模式页
}
