package com.pelmelia.launcher.data.api

import com.pelmelia.launcher.data.model.LayoutResponse

import unnamed.lc0
import unnamed.wu

/**
 * The only implementation is the proxy created in RetrofitClient.
 */
interface LayoutApi {
    @wu("layout")
    suspend fun getLayout(
        @lc0("deviceId") deviceId: String
    ): LayoutResponse
}
