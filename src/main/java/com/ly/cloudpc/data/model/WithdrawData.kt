package com.ly.cloudpc.data.model

import kotlinx.serialization.Serializable

/**
 * 注销结果数据；服务端未带 `withdrawn` 字段时为 false。
 */
@Serializable
data class WithdrawData(
    val withdrawn: Boolean = false,
)
