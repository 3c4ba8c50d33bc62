package com.ly.cloudpc.data.model

/** 云电脑运行状态，见 [PcSummary.statusEnum]。 */
enum class PcStatus { RUNNING, STOPPED, STARTING, UNKNOWN }
