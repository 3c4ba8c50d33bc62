/*
 * Editable fields of the machine form, with the port kept as unparsed text that defaults to 3389
 * and security defaulting to nla.
 */
package com.ly.cloudpc.ui

data class MachineFormInput(
    val name: String = "",
    val host: String = "",
    val portText: String = "3389",
    val account: String = "",
    val password: String = "",
    val passwordless: Boolean = false,
    val domain: String = "",
    val region: String = "",
    val os: String = "",
    val note: String = "",
    val security: String = "nla",
)

/** 机器表单的三种用途：只存本机、新提交到云端、修改一条已有的提交。 */
enum class FormMode { LOCAL, CLOUD_NEW, CLOUD_EDIT }
