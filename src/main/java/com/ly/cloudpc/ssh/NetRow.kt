package com.ly.cloudpc.ssh

/** 一个网卡的收发速率。 */
data class NetRow(val iface: String, val rxBps: Long, val txBps: Long)
