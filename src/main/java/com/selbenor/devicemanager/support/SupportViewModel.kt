/*
 * Exposes support actions to the UI: a state flow mirrors whether parameter unblocking is enabled,
 * log extraction runs on the injected dispatcher, and the support code is read synchronously. The
 * collector started in init keeps the state in step with the use case's flow for as long as
 * viewModelScope lives.
 */
package com.selbenor.devicemanager.support

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.selbenor.devicemanager.configurableparameters.domain.BlockedParametersUseCase
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class SupportViewModel(private val supportUseCase: SupportUseCase,
                       private val blockedParametersUseCase: BlockedParametersUseCase,
                       private val dispatcher: CoroutineDispatcher = Dispatchers.IO) : ViewModel() {

    data class UiState(val isSupportUnblockParameters: Boolean = false)

    private val _state = MutableStateFlow(UiState())

    val state: StateFlow<UiState> = _state

    init {
        viewModelScope.launch(dispatcher) {
            blockedParametersUseCase.supportUnblockParametersFlow.collect {
                // Each emitted value replaces the whole UiState rather than copying it.
                _state.value = UiState(it)
            }
        }
    }

    fun extractLogs() {
        viewModelScope.launch(dispatcher) {
            supportUseCase.extractLogs()
        }
    }

    fun getCode(): String {
        return supportUseCase.getSupportCode()
    }

    /**
     * This launch uses the scope's default dispatcher, not the injected one, and returns the Job
     * to the caller.
     */
    fun toggleSupportUnblockParameters(unblock: Boolean) = viewModelScope.launch {
        blockedParametersUseCase.toggleSupportUnblockParameters(unblock)
    }

}

const val SERIAL_ID_KEY = "selbenor_device_id"
