package com.ly.cloudpc.ssh

/** 一个挂载点：总 / 已用（KB）+ 占用百分比。 */
data class DiskRow(val mount: String, val totalKb: Long, val usedKb: Long, val usePercent: Double)
