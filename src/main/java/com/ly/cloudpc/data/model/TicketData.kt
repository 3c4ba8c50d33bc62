/*
 * Holds connection details (host, port, credentials, domain, security) plus expiry and a warning,
 * decoded by kotlinx.serialization with snake_case keys for the id, expiry and one-time flag.
 */
package com.ly.cloudpc.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent keys decode as null, except oneTime, which becomes true.
 */
@Serializable
data class TicketData(
    @SerialName("ticket_id") val ticketId: String? = null,
    val host: String? = null,
    val port: Int? = null,
    val username: String? = null,
    val password: String? = null,
    val domain: String? = null,
    val security: String? = null,
    @SerialName("expires_at") val expiresAt: Long? = null,
    @SerialName("one_time") val oneTime: Boolean = true,
    val warning: String? = null
)
