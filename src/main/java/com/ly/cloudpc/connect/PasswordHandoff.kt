package com.ly.cloudpc.connect

/** 引擎拉起后密码如何交给远程桌面。 */
enum class PasswordHandoff {
    /** 引擎自己带上了密码。 */
    NONE,

    /** 密码已放进剪贴板，需用户粘贴。 */
    CLIPBOARD,
}
