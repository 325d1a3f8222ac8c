/*
 * Runs a suspend block and exposes its result, error text and loading flag as Compose state.
 * refresh only bumps tick, so a caller must watch tick and call run.
 */
package com.cyvatro.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// ----- Generic loader --------------------------------------------------------

class Loader<T>(private val block: suspend () -> T) {
    var data by mutableStateOf<T?>(null)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var loading by mutableStateOf(false)
        private set
    var tick by mutableIntStateOf(0)
        private set

    fun refresh() {
        tick++
    }

    suspend fun run() {
        loading = true
        error = null
        try {
            // data changes only on success, so a failed reload keeps the last good value.
            data = block()
        } catch (e: ApiException) {
            error = e.message
        } catch (e: Exception) {
            // Other exceptions fall back to generic text when they carry no message.
            error = e.message ?: "Something went wrong."
        }
        loading = false
    }
}
