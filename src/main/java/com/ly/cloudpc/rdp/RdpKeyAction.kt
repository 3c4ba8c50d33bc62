package com.ly.cloudpc.rdp

/** 软键盘上不发按键的动作键。 */
enum class RdpKeyAction { NONE, TOGGLE_PAGE, CLOSE }
