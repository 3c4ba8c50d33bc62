package com.ly.cloudpc.data.model

import kotlinx.serialization.Serializable

/** PC 实例列表 data 节点 */
@Serializable
data class PcListData(
    val items: List<PcSummary> = emptyList(),
)
