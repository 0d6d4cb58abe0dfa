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

/**
 * Each lambda is one shared instance held by this object, so every recomposition gets the same
 * reference and no new lambda is allocated.
 */
object `ComposableSingletons$DataActivityKt` {
    /**
     * Points at dataActivityLambda1 instead of defining content here. lambda_2 and lambda_8 to
     * lambda_11 do the same.
     */
    internal val lambda_1: @Composable () -> Unit = dataActivityLambda1

    internal val lambda_2: @Composable () -> Unit = dataActivityLambda2

    /**
     * These icons are tinted onPrimary, so they need a primary-coloured surface behind them. Their
     * descriptions are literals, unlike lambda_7's string resource.
     */
    internal val lambda_3: @Composable () -> Unit = {
        Icon(Icons.Default.Refresh, "刷新", tint = MaterialTheme.colorScheme.onPrimary)
    }

    internal val lambda_4: @Composable () -> Unit = {
        Icon(Icons.Default.Share, "导出数据", tint = MaterialTheme.colorScheme.onPrimary)
    }

    internal val lambda_5: @Composable () -> Unit = {
        Icon(Icons.Default.Delete, "清除数据", tint = MaterialTheme.colorScheme.onPrimary)
    }

    /**
     * The LazyItemScope receiver lets this be used as lazy-list item content. It adds only an 8 dp
     * gap.
     */
    internal val lambda_6: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(8.dp))
    }

    internal val lambda_7: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.data_today_overview),
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.onBackground,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(vertical = 8.dp)
        )
    }

    internal val lambda_8: @Composable LazyItemScope.() -> Unit = dataActivityLambda8

    internal val lambda_9: @Composable LazyItemScope.() -> Unit = dataActivityLambda9

    internal val lambda_10: @Composable LazyItemScope.() -> Unit = dataActivityLambda10

    internal val lambda_11: @Composable LazyItemScope.() -> Unit = dataActivityLambda11
}
