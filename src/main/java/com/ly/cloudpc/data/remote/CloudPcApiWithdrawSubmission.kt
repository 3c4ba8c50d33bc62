/*
 * Withdraws a submission by POSTing an empty JSON object to its withdraw endpoint. Transport
 * failures are mapped through mapIoError, and the response goes to parse with submissionFlow set.
 */
package com.ly.cloudpc.data.remote

import com.ly.cloudpc.data.model.WithdrawData
import com.ly.cloudpc.util.ApiResult

import java.io.IOException
import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.RequestBody.Companion.toRequestBody

suspend fun CloudPcApi.withdrawSubmission(id: String): ApiResult<Unit> = withContext(Dispatchers.IO) {
    val encoded = URLEncoder.encode(id, "UTF-8")
    val req = newRequest(config.url("/api/v1/cloudpcs/$encoded/withdraw"), "POST", "{}".toRequestBody(CloudPcApi.JSON_MEDIA_TYPE))
    val resp = try {
        client.newCall(req).execute()
    } catch (e: IOException) {
        return@withContext ApiResult.Err(mapIoError(e))
    }
    // decodeData gets the HTTP status code as well as the body.
    parse(resp, submissionFlow = true) { raw -> decodeWithdraw(resp.code, raw) }
}

/**
 * Only success or failure matters here: the decoded WithdrawData is dropped, and an Err is passed
 * on unchanged.
 */
private fun CloudPcApi.decodeWithdraw(status: Int, raw: String): ApiResult<Unit> =
    when (val r = decodeData(status, raw, WithdrawData.serializer())) {
        is ApiResult.Ok -> ApiResult.Ok(Unit)
        is ApiResult.Err -> r
    }
