/*
 * Fills a navigation bar row with four items: the first two move the shared pager, and the last
 * two start separate activities. The first three items take their highlight from the pager's
 * current page, so it follows swipes as well as taps. Page changes run in the caller's coroutine
 * scope because scrolling the pager suspends.
 */
package com.example.myapplication

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/* ControlScreenNavBarContent โปรแกรมย่อยการทำงานของไอคอนบน Navigation Bar */
@Composable
internal fun RowScope.ControlScreenNavBarContent(
    pagerState: PagerState,
    coroutineScope: CoroutineScope,
    context: Context
) {

    // The pager's current page is read during composition, so this item's highlight is recomputed
    // whenever the page changes.
    NavigationBarItem(
        selected = pagerState.currentPage == 0,//ถ้าอยู่หน้านี้จะ true
        onClick = {
            coroutineScope.launch {
                // scrollToPage jumps without animation and can only be called inside a coroutine,
                // hence the launch in the passed scope.
                pagerState.scrollToPage(0)
            }
        },
        icon = { Icon(Icons.Outlined.Refresh, contentDescription = "Refresh") },
        label = { Text("Refresh") }
    )
    NavigationBarItem(
        selected = pagerState.currentPage == 1,
        onClick = {
            coroutineScope.launch {
                pagerState.scrollToPage(1)
            }
        },
        icon = {
            Icon(
                Icons.Filled.Menu,
                contentDescription = "Control"
            )
        },
        label = { Text("Control") }
    )
    // This item is highlighted when the pager shows page 2, yet a tap starts MapActivity instead
    // of moving the pager, so the page is left unchanged.
    NavigationBarItem(
        selected = pagerState.currentPage == 2,
        onClick = {
            // สิ่งที่เกิดขึ้นเมื่อ "กดจากหน้านี้"
            context.startActivity(
                Intent(
                    context,
                    MapActivity::class.java
                )
            )
        },
        icon = { Icon(Icons.Outlined.Info, contentDescription = "Map") },
        label = { Text("Map") }
    )
    // Selected is fixed at false, so this item never highlights; a tap only starts DataActivity.
    NavigationBarItem(
        selected = false,
        onClick = {
            // สิ่งที่เกิดขึ้นเมื่อ "กดจากหน้านี้"
            context.startActivity(
                Intent(
                    context,
                    DataActivity::class.java
                )
            )
        },
        icon = {
            Icon(
                Icons.Outlined.Star,
                contentDescription = "Data"
            )
        },
        label = { Text("Data") }
    )
}
