/*
 * Declares the suspend GET call that fetches the layout for one device ID.
 */
package com.pelmelia.launcher.data.api

import com.pelmelia.launcher.data.model.LayoutResponse

import retrofit2.http.GET
import retrofit2.http.Query

interface LayoutApi {
    @GET("layout")
    suspend fun getLayout(
        @Query("deviceId") deviceId: String
    ): LayoutResponse
}
