package com.pelmelia.launcher.data.api

import java.lang.reflect.Proxy
import java.util.ArrayDeque
import java.util.Collections

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import unnamed.fb
import unnamed.hv
import unnamed.iv
import unnamed.kb0
import unnamed.ob
import unnamed.qf
import unnamed.v90
import unnamed.vj
import unnamed.yf0
import unnamed.zf0

object RetrofitClient {
    // Base URL - cambiare per l'ambiente di deployment
    private const val BASE_URL = "https://tvhub.example"

    private val loggingInterceptor = HttpLoggingInterceptor().apply {
        // At NONE the interceptor logs nothing, so no request or response data is written.
        level = HttpLoggingInterceptor.Level.NONE
    }

    private val client = OkHttpClient.Builder()
        .addInterceptor(loggingInterceptor)
        .build()

    private val retrofit: zf0

    val layoutApi: LayoutApi

    init {
        val platform = kb0.b

        val baseUrl = BASE_URL.toHttpUrl()
        val pathSegments = baseUrl.pathSegments
        require(pathSegments[pathSegments.size - 1] == "") { "baseUrl must end in /: $baseUrl" }

        val gsonConverter = iv(hv())
        val callbackExecutor = platform.a()

        val callAdapterFactories = listOf<ob>(qf.a, vj(callbackExecutor))

        // Convertitori: built-in prima, Gson, poi Optional
        val builtInConverters = fb()
        builtInConverters.a = true
        val converterFactories = listOf(builtInConverters, gsonConverter, v90.a)

        retrofit = zf0(
            client,
            baseUrl,
            Collections.unmodifiableList(converterFactories),
            Collections.unmodifiableList(callAdapterFactories)
        )

        val service = LayoutApi::class.java
        require(service.isInterface) { "API declarations must be interfaces." }
        // Nessuna interfaccia della gerarchia può avere parametri di tipo
        val check = ArrayDeque<Class<*>>(1)
        check.add(service)
        while (check.isNotEmpty()) {
            val candidate = check.removeFirst()
            if (candidate.typeParameters.isNotEmpty()) {
                val message = StringBuilder("Type parameters are unsupported on ")
                message.append(candidate.name)
                if (candidate != service) {
                    message.append(" which is an interface of ")
                    message.append(service.name)
                }
                throw IllegalArgumentException(message.toString())
            }
            Collections.addAll(check, *candidate.interfaces)
        }

        // Every layoutApi call goes through the InvocationHandler yf0(retrofit).
        layoutApi = Proxy.newProxyInstance(
            service.classLoader,
            arrayOf<Class<*>>(service),
            yf0(retrofit)
        ) as LayoutApi
    }
}
