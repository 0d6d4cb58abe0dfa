/*
 * Shows the stored focus-action history as a scrolling list that refreshes whenever the stored
 * records change. The activity first wraps its base context with the saved locale. It then
 * initialises FocusHistoryManager with the application context and hosts FocusHistoryScreen, whose
 * back button finishes the activity. The screen collects FocusHistoryManager.records as Compose
 * state, so each new emission recomposes the list.
 */
package com.example.myapplication

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.myapplication.ui.theme.MyApplicationTheme
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class FocusHistoryActivity : ComponentActivity() {
    override fun attachBaseContext(newBase: Context) {
        // Wrapping here, before onCreate, means resources and configuration resolve in the saved
        // locale from the start.
        super.attachBaseContext(LocaleHelper.wrapContextWithSavedLocale(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContent, so the manager is initialised by the time the screen first reads
        // its records.
        FocusHistoryManager.init(applicationContext)
        setContent {
            MyApplicationTheme {
                FocusHistoryScreen(
                    onClose = { finish() }
                )
            }
        }
    }
}

/**
 * Lists FocusHistoryManager's records as the DAO orders them, newest first: leg, target angle,
 * duration, whether it was achieved and when it started.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FocusHistoryScreen(onClose: () -> Unit) {
    val records by FocusHistoryManager.records.collectAsState()
    // Rebuilt on every recomposition, in the device's default locale, and gives a 24-hour
    // timestamp to the second.
    val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
    Scaffold(
        topBar = {
            TopAppBar(
                title = ComposableSingletonsFocusHistoryActivityKt.title,
                navigationIcon = {
                    IconButton(onClick = onClose, content = ComposableSingletonsFocusHistoryActivityKt.backIcon)
                }
            )
        }
    ) { paddingValues ->
        LazyColumn(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
            // For one row: any leg other than LEFT gets the right-leg label. The angle is rounded
            // to whole degrees, so 44.6 shows as 45°. The duration is shown in seconds with one
            // decimal, so 12345 ms shows as 12.3.
            items(records) { record ->
                Text(
                    text = (if (record.leg == FocusLeg.LEFT) "左腿" else "右腿") +
                        "  目标 ${String.format("%.0f°", record.targetAngle)}" +
                        "  用时 ${String.format("%.1f", record.durationMs / 1000f)} 秒" +
                        "  " + (if (record.achieved) "已达成" else "未达成") +
                        "  " + timeFormat.format(Date(record.recordedAt)),
                    modifier = Modifier.padding(16.dp)
                )
                // Drawn after every row, including the last one.
                HorizontalDivider()
            }
        }
    }
}
