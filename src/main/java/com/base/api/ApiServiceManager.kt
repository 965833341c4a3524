/*
 * Process-wide singleton that turns an ApiConfig into an OkHttpClient and a Retrofit instance when
 * config is assigned; getApiService then creates service proxies from that Retrofit. Config must
 * be assigned first, because reading config or calling getApiService before then throws. The
 * setter checks the base URL, applies the timeouts, adds interceptors in a fixed order, lets the
 * optional helper adjust the builder, then builds both objects. HeaderInterceptor adds the
 * configured headers, the app version and the user agent to every request.
 */
package com.base.api

import android.text.TextUtils
import com.base.api.interceptor.ApiBuildHelper
import com.base.api.interceptor.CacheInterceptor
import com.base.api.interceptor.HttpLogInterceptor
import com.base.api.interceptor.ParamsInterceptor
import com.base.util.AppUtils
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ApiServiceManager private constructor() {

    private var apiconfig: ApiConfig? = null
    private var mOkHttpClient: OkHttpClient? = null
    private lateinit var retrofit: Retrofit

    /**
     * 用于设置全局配置
     *
     * @param apiConfig 传递配置对象
     */
    var config: ApiConfig
        get() = apiconfig!!
        set(apiConfig) {
            this.apiconfig = apiConfig
            val baseUrl = apiConfig.baseUrl
            if (!TextUtils.isEmpty(baseUrl) && baseUrl!![baseUrl.length - 1] != '/') {
                throw IllegalArgumentException("base url must be '/' ")
            }
            val builder = OkHttpClient.Builder()
            builder.connectTimeout(apiConfig.connectTimeout, TimeUnit.MILLISECONDS)
                    .readTimeout(apiConfig.readTimeout, TimeUnit.MILLISECONDS)
                    .writeTimeout(apiConfig.writeTimeout, TimeUnit.MILLISECONDS)
                    .retryOnConnectionFailure(apiConfig.isRetryOnConnectionFailure)
            val headerInterceptor = HeaderInterceptor()
            headerInterceptor.init(apiConfig)
            // OkHttp runs application interceptors in the order they are added: header first, then
            // the config list, then cache, log and params.
            builder.addInterceptor(headerInterceptor)
            val interceptors = apiConfig.interceptors
            if (interceptors != null) {
                for (interceptor in interceptors) {
                    builder.addInterceptor(interceptor)
                }
            }
            val networkInterceptors = apiConfig.networkInterceptors
            if (networkInterceptors != null) {
                for (interceptor in networkInterceptors) {
                    // Network interceptors run only for calls that reach the network, after the
                    // application interceptors.
                    builder.addNetworkInterceptor(interceptor)
                }
            }
            if (apiConfig.addCacheInterceptor()) {
                builder.addInterceptor(CacheInterceptor())
            }
            if (apiConfig.addHttpLogInterceptor()) {
                builder.addInterceptor(HttpLogInterceptor())
            }
            if (apiConfig.addParamsInterceptor()) {
                builder.addInterceptor(ParamsInterceptor())
            }

            val builderHelper: ApiBuildHelper? = apiConfig.builderHelper
            if (builderHelper != null) {
                // Runs last, so the helper sees and can change everything added above before the
                // client is built.
                builderHelper.build(builder)
            }
            // Each assignment builds a new client and Retrofit, and services created earlier keep
            // the previous ones.
            mOkHttpClient = builder.build()
            retrofit = Retrofit.Builder()
                    .baseUrl(apiConfig.baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(mOkHttpClient)
                    .build()
        }

    class HeaderInterceptor : Interceptor {

        /**
         * init must be called before intercept, since reading this lateinit field earlier throws.
         */
        private lateinit var apiConfig: ApiConfig

        fun init(apiConfig: ApiConfig) {
            this.apiConfig = apiConfig
        }

        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): Response {
            val builder = chain.request().newBuilder()

            // The map is read on every request, so later edits to it apply to requests that
            // follow.
            val header = apiConfig.header
            for ((key, value) in header) {
                // addHeader appends, so a key already on the request ends up with two values
                // rather than being replaced.
                builder.addHeader(key, value)
            }
            /**追加全局设置*/
            builder.addHeader("appVersion", AppUtils.versionName!!)
            // The non-null assertions throw NullPointerException if AppUtils returns null for
            // either value.
            builder.addHeader("user-agent", AppUtils.userAgent!!)
            val requestBody = chain.request().body
            if (requestBody != null) {
                builder.method(chain.request().method, requestBody)
            }
            val newRequest = builder.build()
            val response = chain.proceed(newRequest)
            return when {
                // When the response has no body, the same request is sent a second time and that
                // second response is returned as it is.
                response.body != null -> response
                else -> chain.proceed(newRequest)
            }
        }
    }

    fun <T> getApiService(service: Class<T>): T {
        // retrofit is lateinit, so calling this before config is set throws
        // UninitializedPropertyAccessException.
        return retrofit.create(service)
    }

    companion object {

        @Volatile
        private var instance: ApiServiceManager? = null

        /**
         * The volatile read skips the lock once an instance exists, and the second check inside
         * synchronized lets only one instance be created.
         */
        fun getInstance(): ApiServiceManager =
                instance ?: synchronized(this) {
                    instance ?: ApiServiceManager().also { instance = it }
                }
    }

}
