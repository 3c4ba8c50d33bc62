package com.ly.cloudpc.ui

/** SSH 表单的输入内容；端口以文本保存，默认 "22"。 */
data class SshFormInput(
    val name: String = "",
    val host: String = "",
    val portText: String = "22",
    val username: String = "",
    val password: String = "",
)
