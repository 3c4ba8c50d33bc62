/*
 * Asks whether this client still holds a cloud PC and answers true unless the server says
 * otherwise. An IOException gives Ok(true) rather than an error, so a dropped network does not end
 * the session. A nonzero envelope code still becomes an error through bizError.
 */
package com.ly.cloudpc.data.remote

import com.ly.cloudpc.data.model.ApiEnvelope
import com.ly.cloudpc.data.model.HeartbeatData
import com.ly.cloudpc.util.ApiResult

import java.io.IOException
import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.RequestBody.Companion.toRequestBody

suspend fun CloudPcApi.heartbeat(pcId: String): ApiResult<Boolean> = withContext(Dispatchers.IO) {
    val encoded = URLEncoder.encode(pcId, "UTF-8")
    val req = newRequest(config.url("/api/v1/cloudpcs/$encoded/heartbeat"), "POST", "{}".toRequestBody(CloudPcApi.JSON_MEDIA_TYPE))
    // 网络异常视为"仍持有"
    val resp = try {
        client.newCall(req).execute()
    } catch (e: IOException) {
        return@withContext ApiResult.Ok(true)
    }
    parse(resp) { raw -> decodeHeartbeat(raw) }
}

private fun CloudPcApi.decodeHeartbeat(raw: String): ApiResult<Boolean> {
    val envelope = json.decodeFromString(ApiEnvelope.serializer(HeartbeatData.serializer()), raw)
    if (envelope.code != 0) return ApiResult.Err(bizError(envelope.code, envelope.message))
    // A missing data block also counts as holding.
    return ApiResult.Ok(envelope.data?.holding ?: true)
}
