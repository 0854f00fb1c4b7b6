/*
 * Launches block in viewModelScope, so it is cancelled when the ViewModel is cleared, and hands
 * any Exception it throws to error. Other Throwables, and anything error itself throws, are not
 * caught here.
 */
package com.common.net.base

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun ViewModel.safeLaunch(block: suspend CoroutineScope.() -> Unit, error: suspend (Throwable) -> Unit) =
    viewModelScope.launch {
        try {
            block()
        } catch (e: Exception) {
            error(e)
        }
    }
