/*
 * Holds the application context, set by init, and reads the version name and the default WebView
 * user agent from it on each access. Any use before init fails because context is lateinit.
 */
package com.base.util

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.WebSettings

/**
 * 应用信息, 使用前需调用init
 */
@SuppressLint("StaticFieldLeak")
object AppUtils {

    lateinit var context: Context
        private set

    fun init(context: Context) {
        // Stores the application context rather than whatever component was passed in.
        this.context = context.applicationContext
    }

    val versionName: String?
        get() = context.packageManager.getPackageInfo(context.packageName, 0).versionName

    val userAgent: String?
        get() = WebSettings.getDefaultUserAgent(context)
}
