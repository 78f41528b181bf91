package com.welvono.companion.data.api

import android.content.Context

import com.welvono.companion.data.storage.PreferencesManager

import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Singleton object for creating the API service
 * Dynamically updates base URL from PreferencesManager
 */
object NetworkModule {
    
    /**
     * Cached together with currentBaseUrl. The service is rebuilt only when the normalized URL
     * differs from the one it was built with.
     */
    private var cachedService: TravelAppApiService? = null
    private var currentBaseUrl: String? = null
    
    /**
     * Get or create the API service with current base URL
     * Always rebuilds if base URL has changed
     */
    fun getApiService(context: Context): TravelAppApiService? {
        // Preferences are read on every call. With no instance URL stored, there is no service and
        // callers get null.
        val prefs = PreferencesManager(context)
        val baseUrl = prefs.getInstanceUrl() ?: return null
        
        // Ensure URL ends with /
        val normalizedUrl = if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/"
        
        // Return cached service if URL hasn't changed
        if (cachedService != null && currentBaseUrl == normalizedUrl) {
            return cachedService
        }
        
        return build(normalizedUrl) { prefs.getDeviceId() }
    }

    /**
     * Builds the service for [baseUrl] ahead of the first call, sending [token] (the device id) as
     * X-Device-Id. A service already built for that URL is kept.
     */
    fun setup(baseUrl: String, token: String) {
        val normalizedUrl = if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/"
        if (cachedService == null || currentBaseUrl != normalizedUrl) build(normalizedUrl) { token }
    }

    private fun build(normalizedUrl: String, deviceId: () -> String?): TravelAppApiService? {
        // Build new service with new base URL
        val logging = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.BODY
            // The auth interceptor runs first, so this logger sees X-Device-Id. Redaction keeps
            // its value out of the body-level log.
            redactHeader("X-Device-Id")
        }
        
        val authInterceptor = object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
                val requestBuilder = chain.request().newBuilder()
                // The id is read on each request, so a new device id applies without a rebuild. A
                // missing or blank id sends no header.
                deviceId()?.takeIf { it.isNotBlank() }?.let {
                    requestBuilder.header("X-Device-Id", it)
                }
                return chain.proceed(requestBuilder.build())
            }
        }

        // Short timeouts and no automatic retry make an unreachable instance fail fast.
        val okHttpClient = OkHttpClient.Builder()
            .addInterceptor(authInterceptor)
            .addInterceptor(logging)
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.SECONDS)
            .writeTimeout(5, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .build()
        
        // Retrofit rejects a base URL without a trailing slash, hence the normalization above.
        val retrofit = Retrofit.Builder()
            .baseUrl(normalizedUrl)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        
        // These are set only after the build succeeds, so an invalid URL throws and leaves the
        // previous cache as it was.
        currentBaseUrl = normalizedUrl
        cachedService = retrofit.create(TravelAppApiService::class.java)
        
        return cachedService
    }
    
    /**
     * Reset cached service
     */
    fun reset() {
        // The next getApiService call rebuilds the client even if the URL is unchanged.
        cachedService = null
        currentBaseUrl = null
    }
}
