/*
 * Lets callers change an OkHttpClient.Builder, for example to add a Cache, before the client is
 * built.
 */
package com.base.api.interceptor

import okhttp3.OkHttpClient

/**
 * 在OkHttpClient创建前对其Builder做额外配置(如设置Cache)
 */
interface ApiBuildHelper {
    fun build(builder: OkHttpClient.Builder)
}
