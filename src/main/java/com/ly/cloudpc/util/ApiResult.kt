/*
 * A sealed success-or-error wrapper; because Err is an ApiResult<Nothing>, it fits any
 * ApiResult<T>.
 */
package com.ly.cloudpc.util

/** 接口调用结果：成功带 [Ok.value]，失败带已分类的 [Err.error]。 */
sealed interface ApiResult<out T> {
    data class Ok<out T>(val value: T) : ApiResult<T>

    data class Err(val error: AppError) : ApiResult<Nothing>
}
