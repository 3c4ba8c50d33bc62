package com.ly.cloudpc.connect

/** 连接发起来源，决定凭据复用策略。 */
enum class Trigger {
    /** 用户点卡片连接：可复用缓存凭据。 */
    USER_TAP,

    /** 认证失败后的重试：必须拿全新凭据。 */
    RETRY_CREDENTIAL,
}
