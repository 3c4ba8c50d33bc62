package com.ly.cloudpc.util

/** 携带结构化 [AppError] 的连接异常。 */
class ConnectException(val error: AppError) : Exception(error.toLogString())
