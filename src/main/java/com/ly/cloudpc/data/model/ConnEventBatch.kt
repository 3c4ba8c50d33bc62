package com.ly.cloudpc.data.model

import kotlinx.serialization.Serializable

/** POST /cloudpcs/{id}/events 的请求体。 */
@Serializable
data class ConnEventBatch(
    val events: List<ConnEvent>,
)
