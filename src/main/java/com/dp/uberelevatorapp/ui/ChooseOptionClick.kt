/*
 * Wraps an option as a no-argument click handler that sends a Choose intent for it.
 */
package com.dp.uberelevatorapp.ui

import com.dp.uberelevatorapp.domain.AdminOption
import com.dp.uberelevatorapp.domain.NativeAdminIntent

class ChooseOptionClick(
    private val act: (NativeAdminIntent) -> Unit,
    private val option: AdminOption,
) : () -> Unit {
    override fun invoke() = act(NativeAdminIntent.Choose(option))
}
