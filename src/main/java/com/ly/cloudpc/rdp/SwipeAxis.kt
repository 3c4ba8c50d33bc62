package com.ly.cloudpc.rdp

/** 滑动手势锁定的轴。 */
enum class SwipeAxis { NONE, VERTICAL, HORIZONTAL }
