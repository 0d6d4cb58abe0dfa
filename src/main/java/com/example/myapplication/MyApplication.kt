/*
 * Application subclass that installs a process-wide crash logger when the process starts. The
 * logger wraps whatever uncaught-exception handler was already set. The other overrides only log
 * and defer to the superclass.
 */
package com.example.myapplication

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.util.Log

class MyApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "MyApplication onCreate")

        // 设置全局异常处理器
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        // The handler captured just before replacement is called after logging, so earlier crash
        // handling still runs; if none was set, the exception is only logged.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            // 记录设备信息
            Log.e(TAG, "Uncaught exception in thread ${thread.name}", throwable)
            // Device and OS details go to the same tag at error level, so they appear next to the
            // stack trace in logcat.
            Log.e(TAG, "Device: ${Build.MANUFACTURER} ${Build.MODEL}")
            Log.e(TAG, "Android Version: ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
            Log.e(TAG, "App Version: ${packageManager.getPackageInfo(packageName, 0).versionName}")
            
            // 特别检查华为设备
            if (Build.MANUFACTURER.equals("HUAWEI", ignoreCase = true) || 
                Build.MANUFACTURER.equals("HONOR", ignoreCase = true)) {
                // The manufacturer match ignores case, so "Huawei" or "honor" also match; this
                // only adds a log line and changes nothing else.
                Log.e(TAG, "Detected Huawei/Honor device")
            }
            
            // 调用原始处理器
            defaultHandler?.uncaughtException(thread, throwable)
        }
    }

    // 在 Application 级别附加 Context，这通常不需要额外处理语言
    // Base context provided by system, no need to wrap here generally
    override fun attachBaseContext(base: Context) {
        Log.d(TAG, "Attaching base context (Application level - no locale handling here).")
        // Unlike SettingsActivity, this passes the system context through without wrapping it in a
        // saved locale.
        super.attachBaseContext(base)
    }

    // 配置变化时的回调
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        Log.d(TAG, "Configuration changed")
    }
    
    companion object {
        private const val TAG = "MyApplication"
    }
}
