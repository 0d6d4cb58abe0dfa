/*
 * Defines fixed composable slot contents for the data screen as top-level values: the bold title,
 * the back icon, three item labels and a bottom spacer. Each is initialized once, so every use
 * gets the same lambda instance. The labels and the spacer are LazyItemScope extensions, so they
 * can be passed straight in as LazyColumn item content.
 */
package com.example.myapplication

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Contents that `ComposableSingletons$DataActivityKt` points at (title, backIcon, usageTimeLabel to bottomSpacer).

// 标题
internal val dataTitle: @Composable () -> Unit = {
    Text("数据统计", fontWeight = FontWeight.Bold)
}

// 返回图标，和 refreshIcon 到 clearIcon 一样用 onPrimary 着色
internal val dataBackIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", tint = MaterialTheme.colorScheme.onPrimary)
}

// 三项今日数据的名称，数值在其后的条目中
internal val dataUsageTimeLabel: @Composable LazyItemScope.() -> Unit = {
    Text("使用时长", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onBackground)
}

/**
 * Same style and color as the usage-time label, so the three labels look alike.
 */
internal val dataStepsLabel: @Composable LazyItemScope.() -> Unit = {
    Text("步数", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onBackground)
}

/**
 * As with the other labels, the matching value is composed by the screen in the next list item.
 */
internal val dataCaloriesLabel: @Composable LazyItemScope.() -> Unit = {
    Text("卡路里", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onBackground)
}

// 列表底部留白
internal val dataBottomSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(16.dp))
}
