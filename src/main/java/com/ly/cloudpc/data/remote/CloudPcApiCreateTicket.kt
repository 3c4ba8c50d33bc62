/*
 * Requests a connect ticket for a cloud PC with an empty JSON POST on Dispatchers.IO and turns the
 * reply into a Credential. Transport failures go through mapIoError. Otherwise parse hands the
 * body to decodeTicket, which returns an error for a nonzero envelope code, a missing data block
 * or a credential with missing fields.
 */
package com.ly.cloudpc.data.remote

import com.ly.cloudpc.data.model.ApiEnvelope
import com.ly.cloudpc.data.model.Credential
import com.ly.cloudpc.data.model.TicketData
import com.ly.cloudpc.util.ApiResult
import com.ly.cloudpc.util.AppError

import java.io.IOException
import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.RequestBody.Companion.toRequestBody

suspend fun CloudPcApi.createTicket(pcId: String): ApiResult<Credential> = withContext(Dispatchers.IO) {
    // The id is URL-encoded so that a '/' in it cannot split the path segment.
    val encoded = URLEncoder.encode(pcId, "UTF-8")
    val req = newRequest(config.url("/api/v1/cloudpcs/$encoded/connect-ticket"), "POST", "{}".toRequestBody(CloudPcApi.JSON_MEDIA_TYPE))
    val resp = try {
        client.newCall(req).execute()
    } catch (e: IOException) {
        return@withContext ApiResult.Err(mapIoError(e))
    }
    parse(resp) { raw -> decodeTicket(raw) }
}

private fun CloudPcApi.decodeTicket(raw: String): ApiResult<Credential> {
    val envelope = json.decodeFromString(ApiEnvelope.serializer(TicketData.serializer()), raw)
    if (envelope.code != 0) return ApiResult.Err(bizError(envelope.code, envelope.message))
    val ticket = envelope.data ?: return ApiResult.Err(AppError.IncompleteCredential(listOf("凭据数据")))
    // When fromTicket yields null, the error names the fields that missingFromTicket reports
    // instead of a generic placeholder.
    val credential = Credential.fromTicket(ticket)
        ?: return ApiResult.Err(AppError.IncompleteCredential(missingFromTicket(ticket)))
    val missing = credential.missingFields()
    if (missing.isNotEmpty()) return ApiResult.Err(AppError.IncompleteCredential(missing))
    return ApiResult.Ok(credential)
}
