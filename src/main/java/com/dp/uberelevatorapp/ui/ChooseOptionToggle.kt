/*
 * Wraps an option as a checkbox-style callback that sends a Choose intent for it.
 */
package com.dp.uberelevatorapp.ui

import com.dp.uberelevatorapp.domain.AdminOption
import com.dp.uberelevatorapp.domain.NativeAdminIntent

class ChooseOptionToggle(
    private val act: (NativeAdminIntent) -> Unit,
    private val option: AdminOption,
) : (Boolean) -> Unit {
    /**
     * The checked value is ignored, so checking and unchecking send the same intent.
     */
    override fun invoke(checked: Boolean) = act(NativeAdminIntent.Choose(option))
}
