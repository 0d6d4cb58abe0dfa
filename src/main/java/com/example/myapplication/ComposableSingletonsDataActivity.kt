/*
 * Holds composable lambdas as fixed values in one object, so the same instances are reused on each
 * recomposition. Top-bar content takes no receiver, while list content needs a LazyItemScope
 * receiver. Several fields take the value of top-level properties such as dataTitle, while the
 * icons, topSpacer and the header build their content inline.
 */
package com.example.myapplication

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

object `ComposableSingletons$DataActivityKt` {
    /**
     * Points at dataTitle instead of defining content here. backIcon and usageTimeLabel to
     * bottomSpacer do the same.
     */
    internal val title: @Composable () -> Unit = dataTitle

    /**
     * Read once, when the object first initializes, so later changes to dataBackIcon are not seen
     * here.
     */
    internal val backIcon: @Composable () -> Unit = dataBackIcon

    /**
     * These icons are tinted onPrimary, so they need a primary-coloured surface behind them. Their
     * descriptions are literals, unlike todayOverviewHeader's string resource.
     */
    internal val refreshIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Refresh, "刷新", tint = MaterialTheme.colorScheme.onPrimary)
    }

    /**
     * Exporting is shown with the Share glyph, and its label is the content description for
     * accessibility.
     */
    internal val exportIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Share, "导出数据", tint = MaterialTheme.colorScheme.onPrimary)
    }

    internal val clearIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Delete, "清除数据", tint = MaterialTheme.colorScheme.onPrimary)
    }

    /**
     * The LazyItemScope receiver means this can only run as lazy-list item content, such as
     * item(content = topSpacer).
     */
    internal val topSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(8.dp))
    }

    /**
     * The string resource follows the device locale, Bold overrides titleMedium's weight, and the
     * 8.dp vertical padding adds 16.dp in total around the text.
     */
    internal val todayOverviewHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.data_today_overview),
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.onBackground,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(vertical = 8.dp)
        )
    }

    internal val usageTimeLabel: @Composable LazyItemScope.() -> Unit = dataUsageTimeLabel

    internal val stepsLabel: @Composable LazyItemScope.() -> Unit = dataStepsLabel

    /**
     * Shares the LazyItemScope type of usageTimeLabel and stepsLabel, so all three fit the same
     * item slot.
     */
    internal val caloriesLabel: @Composable LazyItemScope.() -> Unit = dataCaloriesLabel

    internal val bottomSpacer: @Composable LazyItemScope.() -> Unit = dataBottomSpacer
}
