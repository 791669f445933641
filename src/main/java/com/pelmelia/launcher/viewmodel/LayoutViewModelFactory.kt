/*
 * Builds LayoutViewModel from the context, device id and repository the factory holds, so the view
 * model can take constructor arguments.
 */
package com.pelmelia.launcher.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.pelmelia.launcher.data.repository.LayoutRepository

/**
 * Creates the LayoutViewModel that MainActivity asks for with ViewModelProvider and with
 * viewModel(factory = ..).
 */
class LayoutViewModelFactory(
    private val context: Context,
    private val deviceId: String,
    private val repository: LayoutRepository
) : ViewModelProvider.Factory {
    /**
     * create ignores modelClass and returns a LayoutViewModel for any request, so the cast to T
     * can't be checked here.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        LayoutViewModel(context, deviceId, repository) as T
}
