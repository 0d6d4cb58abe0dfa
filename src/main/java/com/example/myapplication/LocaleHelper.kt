/*
 * Stores a chosen app language as a language tag in private shared preferences and applies it to
 * Android contexts. persistLocale writes the tag, and the other methods read it back.
 * applySavedLocale changes the given context's resources in place. wrapContextWithSavedLocale
 * returns a new context and leaves the original untouched. restartApp relaunches the launch
 * activity in a cleared task and then ends the process.
 */
package com.example.myapplication

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.util.Log
import java.util.Locale

object LocaleHelper {

    /**
     * Every read and write uses this file name and key, so renaming either leaves earlier saved
     * tags unread.
     */
    private const val PREFS_NAME = "AppSettings"
    private const val KEY_LOCALE = "AppLocale"

    fun applySavedLocale(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val languageTag = prefs.getString(KEY_LOCALE, null)
        Log.d("LocaleHelper", "Read saved language tag: $languageTag")

        if (languageTag != null) {
            try {
                val locale = Locale.forLanguageTag(languageTag)
                Log.d("LocaleHelper", "Applying locale directly to base context: ${locale.toLanguageTag()}")
                val resources = context.resources
                val configuration = resources.configuration
                // This mutates the live configuration object owned by these resources, and
                // updateConfiguration then applies it, so the change affects this context in
                // place.
                configuration.setLocale(locale)
                resources.updateConfiguration(configuration, resources.displayMetrics)
            } catch (e: Exception) {
                Log.e("LocaleHelper", "Error applying locale directly: $languageTag", e)
            }
        } else {
            Log.d("LocaleHelper", "No saved locale found, using original context.")
        }
    }

    fun persistLocale(context: Context, locale: Locale) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // commit writes synchronously and returns whether it succeeded, so the tag is stored
        // before a later System.exit in restartApp.
        val success = prefs.edit().putString(KEY_LOCALE, locale.toLanguageTag()).commit()
        Log.d("LocaleHelper", "Persisting locale ${locale.toLanguageTag()}. Success: $success")
    }

    fun getCurrentLocale(context: Context): Locale {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val languageTag = prefs.getString(KEY_LOCALE, null)
        // Unlike the other readers, this parses without a try block. With no saved tag, it falls
        // back to the context's first configured locale and then to the JVM default.
        return if (languageTag != null) {
            Locale.forLanguageTag(languageTag)
        } else {
            // Get the default/activity's current locale if none is saved
             context.resources.configuration.locales[0] ?: Locale.getDefault()
        }
    }

    fun getCurrentLanguageDisplayName(context: Context): String {
        val currentLocale = getCurrentLocale(context)
        // The language is named in its own locale, so a saved tag of es gives "español", which
        // becomes "Español". Only the first character is titlecased.
        return currentLocale.getDisplayLanguage(currentLocale).replaceFirstChar { 
            if (it.isLowerCase()) it.titlecase(currentLocale) else it.toString() 
        }
    }

    fun restartApp(context: Context) {
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        if (intent != null) {
            // The restart intent clears the existing task and starts the launch component as its
            // new root.
            val mainIntent = Intent.makeRestartActivityTask(intent.component)
            try {
                context.startActivity(mainIntent)
                // If startActivity throws, this exit is skipped and the process keeps running.
                System.exit(0)
            } catch (e: Exception) {
                Log.e("LocaleHelper", "Error starting activity for restart", e)
            }
        } else {
            Log.e("LocaleHelper", "Could not get launch intent to restart app.")
            // With no launch intent, the process exits without relaunching anything.
            System.exit(0)
        }
    }

    fun wrapContextWithSavedLocale(context: Context): Context {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val languageTag = prefs.getString(KEY_LOCALE, null)
        Log.d("LocaleHelper", "wrapContext - Read saved language tag: $languageTag")

        return if (languageTag != null) {
            try {
                val locale = Locale.forLanguageTag(languageTag)
                Log.d("LocaleHelper", "wrapContext - Applying locale: ${locale.toLanguageTag()}")
                // The configuration is copied so the caller's own configuration is not changed.
                val config = Configuration(context.resources.configuration)
                config.setLocale(locale)
                // Return the specifically configured context
                context.createConfigurationContext(config)
            } catch (e: Exception) {
                Log.e("LocaleHelper", "wrapContext - Error applying locale: $languageTag", e)
                context // Fallback to original context
            }
        } else {
            Log.d("LocaleHelper", "wrapContext - No saved locale found, using original context.")
            context // Return original context if no locale is saved
        }
    }
}
