/*
 * Adds the configured header map and the app's version name to every request's query string before
 * passing the request on.
 */
package com.base.api.interceptor

import com.base.api.ApiConfig
import com.base.util.AppUtils
import okhttp3.Interceptor
import okhttp3.Response

/**
 * 为每个请求追加公共参数
 */
class ParamsInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val urlBuilder = request.url.newBuilder()
        // Nothing is added from the map when ApiConfig.instance or its header is null, and
        // addQueryParameter appends, so an existing parameter with the same name is kept.
        ApiConfig.instance?.header?.forEach { (key, value) -> urlBuilder.addQueryParameter(key, value) }
        urlBuilder.addQueryParameter("appVersion", AppUtils.versionName)
        return chain.proceed(request.newBuilder().url(urlBuilder.build()).build())
    }
}
