/*
 * Lists the stored motion cycles held by MotionDataManager. Both histories are collected as
 * Compose state, so any new value from either flow recomposes the whole list. Each leg gets a
 * count heading, the shared header item and one row per cycle. FixedText gives every cell a fixed
 * width on a single line, and that keeps the rows aligned with the header.
 */
package com.example.myapplication

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 运动历史：每条腿一张表，表头之后每个已存的周期一行（MotionDataManager 从 Room 读出的历史）。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HistoryListScreen(onBack: () -> Unit) {
    // collectAsState is called without an initial value, so these are StateFlows read from their
    // current value. The subscription lasts as long as this screen stays composed.
    val rightLegHistory by MotionDataManager.rightLegHistory.collectAsState()
    val leftLegHistory by MotionDataManager.leftLegHistory.collectAsState()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("运动历史", fontWeight = FontWeight.Bold) },
                navigationIcon = { BackButtonContent(onBack, `ComposableSingletons$HistoryListActivityKt`.backIcon) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    titleContentColor = MaterialTheme.colorScheme.onPrimary
                )
            )
        }
    ) { innerPadding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(horizontal = 16.dp)
        ) {
            // The right leg comes first. Every pair always adds a heading and the header, so an
            // empty history still shows "（0条）" followed by the header row.
            listOf("右腿" to rightLegHistory, "左腿" to leftLegHistory).forEach { (legName, cycles) ->
                item {
                    Text(
                        "$legName（${cycles.size}条）",
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(vertical = 8.dp)
                    )
                }
                item(content = `ComposableSingletons$HistoryListActivityKt`.tableHeader)
                // Row numbers are 1-based from the list index, so they follow the order the
                // history list holds.
                itemsIndexed(cycles) { index, cycle ->
                    // 与表头相同的列宽和左右内边距，各列对齐
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        FixedText("${index + 1}", 40.dp)
                        // Positions print with two decimals and the angle with one plus a degree
                        // sign, all in the default locale; for example, angleDelta 12.345 shows as
                        // 12.3°. The duration is printed whole with "ms".
                        FixedText("%.2f".format(cycle.startPos), 60.dp)
                        FixedText("%.2f".format(cycle.stopPos), 60.dp)
                        FixedText("%.1f°".format(cycle.angleDelta), 60.dp)
                        FixedText("${cycle.duration}ms", 50.dp)
                    }
                }
            }
        }
    }
}

/**
 * 固定宽度的单元格文字。
 */
@Composable
internal fun FixedText(
    text: String,
    width: Dp,
    fontWeight: FontWeight = FontWeight.Normal,
    fontSize: TextUnit = 12.sp
) {
    // maxLines 1 keeps every cell on one line, so longer text is cut off instead of wrapping and
    // changing the row height.
    Text(
        text = text,
        modifier = Modifier.width(width),
        fontWeight = fontWeight,
        fontSize = fontSize,
        maxLines = 1
    )
}
