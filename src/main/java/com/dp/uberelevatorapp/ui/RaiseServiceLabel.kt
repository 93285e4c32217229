/*
 * Row content that shows one line of text naming the lift's code and prompting the user to raise a
 * service request.
 */
package com.dp.uberelevatorapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dp.uberelevatorapp.domain.Lift

@Composable
internal fun RowScope.RaiseServiceLabel(lift: Lift) {
    Text("⇅  ${lift.code}     Raise service request →")
}
