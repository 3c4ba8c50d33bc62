package com.ly.cloudpc.auth

/** 邮箱验证码的用途；[wire] 为发码接口的 `scene` 取值。 */
enum class AuthScene(val wire: String) {
    REGISTER("register"),
    LOGIN("login"),
    RESET("reset"),
}
