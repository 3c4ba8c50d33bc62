/*
 * Uploads connection events for a cloud PC as JSON batches, one POST per batch, and ignores
 * failures.
 */
package com.ly.cloudpc.data.remote

import com.ly.cloudpc.data.model.ConnEvent
import com.ly.cloudpc.data.model.ConnEventBatch

import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.RequestBody.Companion.toRequestBody

suspend fun CloudPcApi.reportEvents(pcId: String, events: List<ConnEvent>) = withContext(Dispatchers.IO) {
    val encoded = URLEncoder.encode(pcId, "UTF-8")
    val url = config.url("/api/v1/cloudpcs/$encoded/events")
    // chunked(20) turns 45 events into batches of 20, 20 and 5, and turns an empty list into no
    // request at all. A failed batch does not stop the batches after it.
    events.chunked(20).forEach { chunk ->
        val body = json.encodeToString(ConnEventBatch.serializer(), ConnEventBatch(chunk))
        runCatching {
            client.newCall(newRequest(url, "POST", body.toRequestBody(CloudPcApi.JSON_MEDIA_TYPE))).execute()
        }.onSuccess { it.close() }
    }
    Unit
}
