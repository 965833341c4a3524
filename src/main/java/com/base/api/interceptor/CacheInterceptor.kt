/*
 * Rewrites each request so that it is answered only from the cache whenever the device has no
 * connected active network. Connectivity is read through AppUtils.context, so AppUtils.init must
 * run before the first request.
 */
package com.base.api.interceptor

import android.content.Context
import android.net.ConnectivityManager
import com.base.util.AppUtils
import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.Response

/**
 * 无网络时从缓存读取
 */
class CacheInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()
        val connectivityManager = AppUtils.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null activeNetworkInfo also counts as offline, because null is not equal to true.
        if (connectivityManager.activeNetworkInfo?.isConnected != true) {
            // FORCE_CACHE accepts stale entries, and when nothing is cached OkHttp answers 504
            // without using the network.
            request = request.newBuilder().cacheControl(CacheControl.FORCE_CACHE).build()
        }
        return chain.proceed(request)
    }
}
