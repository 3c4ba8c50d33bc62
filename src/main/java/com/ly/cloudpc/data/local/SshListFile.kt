/*
 * Serializable container for a versioned list of SSH host records, empty by default.
 */
package com.ly.cloudpc.data.local

import kotlinx.serialization.Serializable

@Serializable
data class SshListFile(val version: Int = 1, val items: List<SshHostRecord> = emptyList())
