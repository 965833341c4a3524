/*
 * Robolectric tests that run ApiServiceManager against a MockWebServer. Each test builds an
 * ApiConfig aimed at the server, installs it, makes Retrofit calls through UserApi, and checks
 * what the server received, what came back, or what was logged. setUp fakes the version name and
 * user agent and initializes AppUtils before any request is made.
 */
package com.base.api

import android.content.Context
import android.net.ConnectivityManager
import com.base.api.interceptor.ApiBuildHelper
import com.base.api.interceptor.HttpLogInterceptor
import com.base.util.AppUtils
import java.io.File
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowWebSettings
import retrofit2.Call
import retrofit2.http.GET

@RunWith(RobolectricTestRunner::class)
class ApiServiceManagerTest {

    interface UserApi {
        @GET("user")
        fun user(): Call<BaseModel<String>>

        @GET("other")
        fun other(): Call<BaseModel<String>>

        @GET("file")
        fun file(): Call<ResponseBody>
    }

    /** 调用方提供的缓存 */
    class CacheHelper(private val directory: File) : ApiBuildHelper {
        override fun build(builder: OkHttpClient.Builder) {
            // The cache size is 1024 * 1024 bytes, which is 1 MiB, in the given directory.
            builder.cache(Cache(directory, 1024 * 1024))
        }
    }

    private val context: Context = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()

    @Before
    fun setUp() {
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).versionName = "1.2.3"
        ShadowWebSettings.setDefaultUserAgent("TestAgent/1.0")
        AppUtils.init(context)
        server.start()
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Uses the server's root URL, which ends in a slash, and replaces the manager's config, so
     * each test runs with its own settings.
     */
    private fun configure(builder: ApiConfig.Builder): ApiConfig {
        val config = builder.baseUrl(server.url("/").toString()).build()
        ApiServiceManager.getInstance().config = config
        return config
    }

    private fun api() = ApiServiceManager.getInstance().getApiService(UserApi::class.java)

    /**
     * The no-store default keeps responses out of any cache unless a test passes its own
     * Cache-Control value.
     */
    private fun enqueue(cacheControl: String = "no-store") = server.enqueue(MockResponse()
            .setHeader("Cache-Control", cacheControl)
            .setBody("""{"code":"SUCCESS","message":"","data":"hello","success":"true"}"""))

    @Test
    fun configBuildsClientWithItsTimeouts() {
        val config = configure(ApiConfig.Builder().readTimeout(200))
        assertSame(config, ApiConfig.instance)
        // The headers arrive after 2 seconds, which is past the read timeout of 200, so the call
        // is expected to throw SocketTimeoutException.
        server.enqueue(MockResponse().setHeadersDelay(2, TimeUnit.SECONDS))
        assertThrows(SocketTimeoutException::class.java) { api().user().execute() }
    }

    @Test
    fun baseUrlWithoutSlashIsRejected() {
        val config = ApiConfig.Builder().baseUrl("http://localhost/api").build()
        // Assigning the config is expected to throw because the path of the base URL does not end
        // in a slash.
        assertThrows(IllegalArgumentException::class.java) { ApiServiceManager.getInstance().config = config }
    }

    @Test
    fun requestCarriesHeadersRunsInterceptorsAndConvertsJson() {
        val seen = ArrayList<String>()
        configure(ApiConfig.Builder().header(hashMapOf("token" to "abc"))
                .interceptor(arrayListOf(Interceptor { seen.add("app"); it.proceed(it.request()) }))
                .networkInterceptor(arrayListOf(Interceptor { seen.add("network"); it.proceed(it.request()) })))
        enqueue()
        assertEquals("hello", api().user().execute().body()!!.dataConvert())
        val request = server.takeRequest()
        // Without addParamsInterceptor, the token entry and appVersion are expected as request
        // headers.
        assertEquals("abc", request.getHeader("token"))
        assertEquals("1.2.3", request.getHeader("appVersion"))
        assertEquals("TestAgent/1.0", request.getHeader("user-agent"))
        // The application interceptor is expected to run before the network interceptor.
        assertEquals(listOf("app", "network"), seen)
        // These raw bytes must come back unchanged through a call that returns ResponseBody.
        val bytes = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0, 0x80.toByte())
        server.enqueue(MockResponse().setBody(Buffer().write(bytes)))
        assertTrue(bytes.contentEquals(api().file().execute().body()!!.bytes()))
    }

    @Test
    fun builderHelperGivesTheClientItsCache() {
        configure(ApiConfig.Builder().adBuilderHelper(CacheHelper(File(context.cacheDir, "http"))))
        enqueue("max-age=60")
        api().user().execute()
        // max-age=60 keeps the first response fresh, so this call is served from the cache and the
        // server sees only one request.
        assertEquals("hello", api().user().execute().body()!!.data)
        assertEquals(1, server.requestCount)
    }

    @Test
    fun cacheInterceptorAnswersFromCacheWhileOffline() {
        configure(ApiConfig.Builder().addCacheInterceptor().adBuilderHelper(CacheHelper(File(context.cacheDir, "http"))))
        enqueue("max-age=0")
        api().user().execute()
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, CacheInterceptor makes every request cache-only.
        shadowOf(connectivityManager).setActiveNetworkInfo(null)
        assertEquals("hello", api().user().execute().body()!!.data)
        // The stored /user response is stale under max-age=0 but is still returned. /other was
        // never cached, so OkHttp answers 504 and the request count stays at 1.
        assertEquals(504, api().other().execute().code())
        assertEquals(1, server.requestCount)
    }

    @Test
    fun httpLogInterceptorLogsRequestAndBody() {
        configure(ApiConfig.Builder().addHttpLogInterceptor())
        enqueue()
        api().user().execute()
        val lines = ShadowLog.getLogsForTag(HttpLogInterceptor.TAG).map { it.msg }
        // The request line is logged as "--> GET" followed by the full URL, and BODY level also
        // logs the response JSON.
        assertTrue(lines.contains("--> GET ${server.url("/user")}"))
        assertTrue(lines.any { it.contains("\"data\":\"hello\"") })
    }

    @Test
    fun paramsInterceptorAddsCommonQueryParameters() {
        configure(ApiConfig.Builder().header(hashMapOf("token" to "abc")).addParamsInterceptor())
        enqueue()
        api().user().execute()
        val url = server.takeRequest().requestUrl!!
        // With addParamsInterceptor, the header entries and the version are expected in the query
        // string.
        assertEquals("abc", url.queryParameter("token"))
        assertEquals("1.2.3", url.queryParameter("appVersion"))
    }

    @Test
    fun dataConvertFailsWithMessageOrElseCode() {
        // A failed model throws with its message when the message is non-empty, and with its code
        // otherwise.
        val failed = assertThrows(Exception::class.java) { BaseModel("FAIL", "bad token", "", "false").dataConvert() }
        assertEquals("bad token", failed.message)
        val bare = assertThrows(Exception::class.java) { BaseModel("FAIL", "", "", "false").dataConvert() }
        assertEquals("FAIL", bare.message)
    }
}
