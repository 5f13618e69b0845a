/*
 * Shows a support screen whose buttons and switch forward user actions to SupportViewModel, and
 * whose switch mirrors the view model's state. While the activity is started, a collection of the
 * state flow calls render, and stopping cancels it. The binding is inflated in onCreate before
 * onStart begins collecting, because render reads it.
 */
package com.selbenor.devicemanager.support

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.selbenor.devicemanager.databinding.ActivitySupportBinding
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import org.koin.androidx.viewmodel.ext.android.viewModel

class SupportActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySupportBinding

    private val supportViewModel: SupportViewModel by viewModel()

    /**
     * Holds the jobs started in onStart so that onStop can cancel them, which limits rendering to
     * while the screen is visible.
     */
    private val toDismissOnStopJobs: MutableList<Job> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivitySupportBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.extractLogs.setOnClickListener {
            supportViewModel.extractLogs()
        }

        binding.uploadLogs.setOnClickListener {
        }

        binding.toggleBlockedParametersSwitch.apply {
            setOnClickListener {
                // The click listener runs after the switch has toggled, so isChecked is already
                // the new value the user chose.
                supportViewModel.toggleSupportUnblockParameters(
                    unblock = isChecked,
                )
            }
        }
    }

    override fun onStart() {
        super.onStart()

        toDismissOnStopJobs += supportViewModel.state
            .map { render(state = it) }
            .launchIn(lifecycleScope)
    }

    override fun onStop() {
        toDismissOnStopJobs.forEach { it.cancel() }

        super.onStop()
    }

    private fun render(state: SupportViewModel.UiState) {
        binding.toggleBlockedParametersSwitch.apply {
            isChecked = state.isSupportUnblockParameters
        }
    }
}
