/*
 * Click callback that, each time it is invoked, sends a ComposeTicket intent for the lift it was
 * built with.
 */
package com.dp.uberelevatorapp.ui

import com.dp.uberelevatorapp.domain.AppIntent
import com.dp.uberelevatorapp.domain.Lift

private class ComposeTicketClick(private val send: (AppIntent) -> Unit, private val lift: Lift) :
    () -> Unit {
    override fun invoke() {
        send(AppIntent.ComposeTicket(lift))
    }
}
