/*
 * Releases a cloud PC through an empty JSON POST. It returns the already closed Response, or any
 * thrown exception, wrapped in Result, and parses no body.
 */
package com.ly.cloudpc.data.remote

import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

suspend fun CloudPcApi.release(pcId: String): Result<Response> = withContext(Dispatchers.IO) {
    val encoded = URLEncoder.encode(pcId, "UTF-8")
    val req = newRequest(config.url("/api/v1/cloudpcs/$encoded/release"), "POST", "{}".toRequestBody(CloudPcApi.JSON_MEDIA_TYPE))
    runCatching { client.newCall(req).execute() }.onSuccess { it.close() }
}
