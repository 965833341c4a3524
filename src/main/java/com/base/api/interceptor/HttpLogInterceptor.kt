/*
 * Hands every call to an OkHttp HttpLoggingInterceptor at BODY level, which writes the request and
 * response lines, headers and full bodies to Log.d under TAG.
 */
package com.base.api.interceptor

import android.util.Log
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

/**
 * 打印请求和响应日志
 */
class HttpLogInterceptor : Interceptor {

    private val logging = HttpLoggingInterceptor { message -> Log.d(TAG, message) }
            .setLevel(HttpLoggingInterceptor.Level.BODY)

    override fun intercept(chain: Interceptor.Chain): Response = logging.intercept(chain)

    companion object {
        const val TAG = "HttpLog"
    }
}
