/*
 * Delegates to client.fetchList, passing url, the UiState token and bearer.
 */
package com.ly.cloudpc.ui

internal fun UuViewModel.fetchResult(
    url: String,
    state: UuViewModel.UiState,
    bearer: String,
) = client.fetchList(url, state.token, bearer)
