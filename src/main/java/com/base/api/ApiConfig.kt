/*
 * Holds the network settings gathered through a chained Builder that ApiServiceManager reads when
 * it builds its HTTP client. Every getter reads straight from the Builder, so nothing is copied at
 * build time, and changes made to the Builder after build() show through the config. The three
 * add* flags only mark which built-in interceptors the manager should add. Each new config also
 * records itself in the shared instance.
 */
package com.base.api

import com.base.api.interceptor.ApiBuildHelper
import okhttp3.Interceptor

/**
 * Api配置信息
 */
class ApiConfig(builder: Builder) {

    /**
     * Source of every getter below; never set to null here, so the non-null assertions in the
     * getters do not fail.
     */
    private var builder: Builder? = builder

    init {
        // Each construction overwrites the shared instance, so the last ApiConfig created, on
        // whatever thread, wins.
        instance = this
    }

    val baseUrl: String?
        get() = builder!!.mBaseUrl
    val connectTimeout: Long
        get() = builder!!.mConnectTimeout
    val readTimeout: Long
        get() = builder!!.mReadTimeout
    val isRetryOnConnectionFailure: Boolean
        get() = builder!!.mRetryOnConnectionFailure
    val writeTimeout: Long
        get() = builder!!.mWriteTimeout
    /**
     * Returns the map given to Builder.header, not a copy, so editing it later changes the headers
     * sent.
     */
    val header: HashMap<String, String>
        get() = builder!!.mHeader
    val interceptors: ArrayList<Interceptor>?
        get() = builder!!.mInterceptors
    val networkInterceptors: ArrayList<Interceptor>?
        get() = builder!!.networkInterceptors

    fun addHttpLogInterceptor(): Boolean = builder!!.addHttpLogInterceptor

    fun addCacheInterceptor(): Boolean = builder!!.addCacheInterceptor

    fun addParamsInterceptor(): Boolean = builder!!.addParamsInterceptor

    val builderHelper: ApiBuildHelper?
        get() = builder!!.builderHelper

    class Builder {
        /**
         * ApiServiceManager reads these timeouts as milliseconds, so 10000L means 10 seconds.
         */
        internal var mConnectTimeout = 10000L
        internal var mReadTimeout = 10000L
        internal var mWriteTimeout = 10000L
        internal var mRetryOnConnectionFailure = true
        internal var mBaseUrl: String? = null
        internal var mHeader = HashMap<String, String>()
        /**
         * Null means no extra interceptors, and passing null to interceptor() sets it back to
         * that.
         */
        internal var mInterceptors: ArrayList<Interceptor>? = null
        internal var networkInterceptors: ArrayList<Interceptor>? = null

        internal var addParamsInterceptor = false
        internal var addCacheInterceptor = false
        internal var addHttpLogInterceptor = false
        internal var builderHelper: ApiBuildHelper? = null

        fun connectTimeout(connectTimeout: Long): Builder {
            this.mConnectTimeout = connectTimeout
            return this
        }

        fun readTimeout(readTimeout: Long): Builder {
            this.mReadTimeout = readTimeout
            return this
        }

        fun writeTimeout(writeTimeout: Long): Builder {
            this.mWriteTimeout = writeTimeout
            return this
        }

        fun retryOnConnectionFailure(retryOnConnectionFailure: Boolean): Builder {
            this.mRetryOnConnectionFailure = retryOnConnectionFailure
            return this
        }

        fun header(header: HashMap<String, String>): Builder {
            // Replaces the default empty map rather than merging into it.
            this.mHeader = header
            return this
        }

        fun interceptor(interceptors: ArrayList<Interceptor>?): Builder {
            this.mInterceptors = interceptors
            return this
        }

        fun networkInterceptor(interceptors: ArrayList<Interceptor>?): Builder {
            this.networkInterceptors = interceptors
            return this
        }

        fun baseUrl(baseUrl: String?): Builder {
            this.mBaseUrl = baseUrl
            return this
        }

        /**
         * These three methods only set a flag to true and take no argument, so the same Builder
         * cannot turn a flag off again.
         */
        fun addParamsInterceptor(): Builder {
            this.addParamsInterceptor = true
            return this
        }

        fun addCacheInterceptor(): Builder {
            this.addCacheInterceptor = true
            return this
        }

        fun addHttpLogInterceptor(): Builder {
            this.addHttpLogInterceptor = true
            return this
        }

        /**
         * ApiServiceManager hands this helper the OkHttpClient.Builder last, after every
         * interceptor has been added.
         */
        fun adBuilderHelper(builderHelper: ApiBuildHelper): Builder {
            this.builderHelper = builderHelper
            return this
        }

        fun build(): ApiConfig {
            // Each call makes a new ApiConfig that shares this Builder and becomes
            // ApiConfig.instance.
            return ApiConfig(this)
        }
    }

    companion object {

        /** 最近一次创建的配置 */
        @Volatile
        var instance: ApiConfig? = null
            /**
             * Written only by the init block, so it stays null until the first ApiConfig is built.
             */
            private set
    }
}
