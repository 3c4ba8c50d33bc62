/*
 * The result of a list fetch: OkList carries the codes, and Err carries a message plus an optional
 * response snippet, which UuViewModel shows as error and errorBody.
 */
package com.ly.cloudpc.uuyc

/** UuServerClient.fetchList 的结果：连接码列表，或错误说明加一段返回原文。 */
sealed class UuFetchResult {
    data class OkList(val codes: List<UuCode>) : UuFetchResult()
    data class Err(val message: String, val body: String? = null) : UuFetchResult()
}
