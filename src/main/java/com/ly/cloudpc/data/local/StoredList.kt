package com.ly.cloudpc.data.local

import kotlinx.serialization.Serializable

/** [LocalMachineStore] 落盘文件的内容。 */
@Serializable
internal data class StoredList(
    val items: List<Stored> = emptyList(),
)
