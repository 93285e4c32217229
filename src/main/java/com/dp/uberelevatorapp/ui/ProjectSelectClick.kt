/*
 * Click callback that writes into a shared MutableState holding the selected project's id, where
 * null means no project is selected.
 */
package com.dp.uberelevatorapp.ui

import androidx.compose.runtime.MutableState
import com.dp.uberelevatorapp.domain.Project

private class ProjectSelectClick(
    private val project: Project, private val state: MutableState<Long?>,
) : () -> Unit {
    override fun invoke() {
        // The value is read once so that the comparison and the write both use it.
        val selected = state.value
        // Clicking the already selected project clears the selection.
        state.value = if (selected == project.id) null else project.id
    }
}
