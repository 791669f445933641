/*
 * Builds a single Retrofit instance when the object is first accessed and exposes the LayoutApi
 * proxy created from it. The init block first checks that the base URL ends in a slash. That URL
 * comes from the launcher.server system property, or a default when it is unset. It then walks
 * LayoutApi and all its superinterfaces, rejecting any that declare type parameters, before
 * creating the proxy.
 */
package com.pelmelia.launcher.data.api

import com.google.gson.Gson

import java.util.ArrayDeque
import java.util.Collections

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    // Base URL - cambiare per l'ambiente di deployment
    private val BASE_URL = System.getProperty("launcher.server") ?: "https://tvhub.example"

    private val loggingInterceptor = HttpLoggingInterceptor().apply {
        // At level NONE the interceptor passes requests through without logging anything.
        level = HttpLoggingInterceptor.Level.NONE
    }

    private val client = OkHttpClient.Builder()
        .addInterceptor(loggingInterceptor)
        .build()

    private val retrofit: Retrofit

    val layoutApi: LayoutApi

    init {
        val baseUrl = BASE_URL.toHttpUrl()
        val pathSegments = baseUrl.pathSegments
        require(pathSegments[pathSegments.size - 1] == "") { "baseUrl must end in /: $baseUrl" }

        retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create(Gson()))
            .build()

        val service = LayoutApi::class.java
        require(service.isInterface) { "API declarations must be interfaces." }
        // Nessuna interfaccia della gerarchia può avere parametri di tipo
        val check = ArrayDeque<Class<*>>(1)
        check.add(service)
        // Breadth-first walk in which each dequeued interface appends its own superinterfaces, so
        // the whole hierarchy gets checked.
        while (check.isNotEmpty()) {
            val candidate = check.removeFirst()
            if (candidate.typeParameters.isNotEmpty()) {
                val message = StringBuilder("Type parameters are unsupported on ")
                message.append(candidate.name)
                // The root interface is named only when the offending type is one of its
                // superinterfaces.
                if (candidate != service) {
                    message.append(" which is an interface of ")
                    message.append(service.name)
                }
                throw IllegalArgumentException(message.toString())
            }
            Collections.addAll(check, *candidate.interfaces)
        }

        layoutApi = retrofit.create(service)
    }
}
