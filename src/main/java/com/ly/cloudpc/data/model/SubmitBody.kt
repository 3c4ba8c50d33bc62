/*
 * Serializable request body carrying an RDP host's connection details and descriptive fields,
 * mapped to snake_case JSON keys through SerialName.
 */
package com.ly.cloudpc.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only name, rdpHost and rdpUser lack defaults; with default Json settings, fields left at their
 * defaults are omitted when encoding.
 */
@Serializable
data class SubmitBody(
    val name: String,
    @SerialName("rdp_host") val rdpHost: String,
    @SerialName("rdp_port") val rdpPort: Int = 3389,
    @SerialName("rdp_user") val rdpUser: String,
    @SerialName("rdp_password") val rdpPassword: String = "",
    @SerialName("rdp_passwordless") val rdpPasswordless: Boolean = false,
    @SerialName("rdp_domain") val rdpDomain: String? = null,
    val region: String = "",
    val os: String = "",
    val security: String = "nla",
    val status: String = "running",
    val note: String = "",
)
