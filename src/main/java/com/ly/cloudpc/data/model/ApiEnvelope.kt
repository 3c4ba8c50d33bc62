package com.ly.cloudpc.data.model

import kotlinx.serialization.Serializable

/**
 * 后端统一响应外壳：[code] 为 0 表示成功，[data] 为业务数据。
 */
@Serializable
data class ApiEnvelope<T>(
    val code: Int,
    val message: String? = null,
    val data: T? = null,
)
