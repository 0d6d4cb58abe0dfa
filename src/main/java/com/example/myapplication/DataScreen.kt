/*
 * Shows today's usage time, steps and calories in a list, and the top bar offers refresh, text
 * export, clear and a link to motion history. The three values are read from DataStatsManager once
 * into remembered state and are re-read only by refresh. The clear action also runs refresh, after
 * wiping DataStatsManager and MotionDataManager. Nothing else updates the values while the screen
 * is shown. The fixed parts come from `ComposableSingletons$DataActivityKt`, while the value rows
 * are built here from the current state.
 */
package com.example.myapplication

import android.content.Intent
import android.content.SharedPreferences
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * 数据页面：今日使用时长、步数和卡路里，取自 DataStatsManager（sharedPreferences 即它的 DataStats 文件）。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DataScreen(onBack: () -> Unit, sharedPreferences: SharedPreferences) {
    val context = LocalContext.current
    // Supplies the title, icons, labels and spacers. Only the value items and the button actions
    // are composed in this function.
    val singletons = `ComposableSingletons$DataActivityKt`

    // remember without keys reads the stored value only on the first composition. Later changes to
    // the stored data appear only after refresh or a new composition.
    var usageTime by remember { mutableStateOf(DataStatsManager.getTodayUsageTime(context)) }
    var steps by remember { mutableStateOf(DataStatsManager.getTodaySteps(context)) }
    var calories by remember { mutableStateOf(DataStatsManager.getTodayCalories(context)) }

    // 刷新：重新读取今日数据
    val refresh = {
        usageTime = DataStatsManager.getTodayUsageTime(context)
        steps = DataStatsManager.getTodaySteps(context)
        calories = DataStatsManager.getTodayCalories(context)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = singletons.title,
                navigationIcon = { BackButtonContent(onBack, singletons.backIcon) },
                actions = {
                    IconButton(onClick = refresh, content = singletons.refreshIcon)
                    // 导出：以文本分享今日数据
                    IconButton(onClick = {
                        val text = "今日数据\n使用时长: ${usageTime}分钟\n步数: ${steps}步\n卡路里: ${"%.1f".format(calories)}千卡"
                        val sendIntent = Intent(Intent.ACTION_SEND).apply {
                            // The plain-text type lets the chooser offer apps that accept shared
                            // text. The shared text uses the values currently on screen, not a
                            // fresh read.
                            type = "text/plain"
                            // "%.1f" follows the default locale, so calories of 12.345 export as
                            // 12.3, or as 12,3 where commas mark decimals.
                            putExtra(Intent.EXTRA_TEXT, text)
                        }
                        context.startActivity(Intent.createChooser(sendIntent, "导出数据"))
                    }, content = singletons.exportIcon)
                    // 清除：清空统计数据和运动数据
                    IconButton(onClick = {
                        DataStatsManager.clearAllData(context)
                        MotionDataManager.clearData(context)
                        refresh()
                    }, content = singletons.clearIcon)
                    // 运动历史：打开 HistoryListActivity
                    IconButton(onClick = { context.startActivity(Intent(context, HistoryListActivity::class.java)) }) {
                        // Tinted onPrimary like the other bar icons, so it stays visible on the
                        // primary-colored bar.
                        Icon(Icons.Default.History, "运动历史", tint = MaterialTheme.colorScheme.onPrimary)
                    }
                },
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
            // Item order sets the layout: the spacer, the header, then each label followed by its
            // value item, then the bottom spacer.
            item(content = singletons.topSpacer)
            item(content = singletons.todayOverviewHeader)
            item(content = singletons.usageTimeLabel)
            item { DataValueText("${usageTime}分钟") }
            item(content = singletons.stepsLabel)
            item { DataValueText("${steps}步") }
            item(content = singletons.caloriesLabel)
            // Calories are printed with one decimal, while usage time and steps are printed
            // exactly as read.
            item { DataValueText("${"%.1f".format(calories)}千卡") }
            item(content = singletons.bottomSpacer)
        }
    }
}

@Composable
private fun DataValueText(text: String) {
    // All three values share this style: primary, bold headlineSmall text with 12 dp below it to
    // separate it from the next label.
    Text(
        text = text,
        style = MaterialTheme.typography.headlineSmall,
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(bottom = 12.dp)
    )
}
