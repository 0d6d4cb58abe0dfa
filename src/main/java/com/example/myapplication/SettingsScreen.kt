/*
 * Shows a settings page for choosing the app language between Chinese and English. Three
 * remembered states hold the selected language code, its display name and whether the restart
 * dialog is open. Tapping an unselected row persists that locale through LocaleHelper, refreshes
 * both texts and opens the dialog. The dialog either restarts the app through LocaleHelper or just
 * closes, leaving the new choice stored.
 */
package com.example.myapplication

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import java.util.Locale

/**
 * 语言设置：显示当前语言，选择另一种语言后通过 LocaleHelper 保存，各页面下次启动时
 * (attachBaseContext) 使用；可立即重启应用。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(onBackPress: () -> Unit) {
    val context = LocalContext.current
    // 可选语言：中文（默认资源）和英文（values-en）
    val languages = listOf(Locale.CHINESE, Locale.ENGLISH)
    // Seeded once from LocaleHelper; remember keeps it across recompositions, so after that it
    // changes only when a row is tapped.
    var currentLanguage by remember { mutableStateOf(LocaleHelper.getCurrentLocale(context).language) }
    // Read back from LocaleHelper after each change rather than taken from the tapped Locale, so
    // the heading shows what LocaleHelper reports.
    var currentLanguageName by remember { mutableStateOf(LocaleHelper.getCurrentLanguageDisplayName(context)) }
    // Opened only by a language change. Dismissing or pressing later closes it, and restart now
    // leaves it as it is.
    var showRestartDialog by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.settings_title)) },
                navigationIcon = {
                    BackButtonContent(onBackPress) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") }
                }
            )
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(16.dp)
        ) {
            // The display name fills the resource's placeholder, so the heading follows each
            // change without a restart.
            Text(stringResource(R.string.settings_current_language, currentLanguageName))
            Spacer(modifier = Modifier.height(16.dp))
            Text(stringResource(R.string.settings_choose_language), style = MaterialTheme.typography.titleMedium)
            // Rows match on the language code alone. A current locale of zh-CN has code zh, the
            // same as Locale.CHINESE, so the Chinese row shows as selected.
            languages.forEach { locale ->
                val selected = locale.language == currentLanguage
                // selectable makes the whole row the click target with radio-button semantics. A
                // tap on the row already selected does nothing, so persisting and the dialog
                // happen only on a real change.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .selectable(selected = selected, role = Role.RadioButton, onClick = {
                            if (!selected) {
                                LocaleHelper.persistLocale(context, locale)
                                currentLanguage = locale.language
                                currentLanguageName = LocaleHelper.getCurrentLanguageDisplayName(context)
                                showRestartDialog = true
                            }
                        })
                        .padding(vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // With a null onClick the radio button takes no clicks of its own, and the
                    // row's selectable handles them, so there is one click target.
                    RadioButton(selected = selected, onClick = null)
                    Spacer(modifier = Modifier.width(8.dp))
                    // Each language is named in itself: Locale.ENGLISH shows English and
                    // Locale.CHINESE shows 中文, whatever the current locale is.
                    Text(locale.getDisplayLanguage(locale))
                }
            }
        }
    }

    if (showRestartDialog) {
        // Tapping outside, pressing back and the later button all just hide the dialog; the
        // persisted language stays as chosen.
        AlertDialog(
            onDismissRequest = { showRestartDialog = false },
            title = { Text(stringResource(R.string.settings_restart_title)) },
            text = { Text(stringResource(R.string.settings_restart_message)) },
            confirmButton = {
                TextButton(onClick = { LocaleHelper.restartApp(context) }) {
                    Text(stringResource(R.string.settings_restart_now))
                }
            },
            dismissButton = {
                TextButton(onClick = { showRestartDialog = false }) {
                    Text(stringResource(R.string.settings_restart_later))
                }
            }
        )
    }
}
