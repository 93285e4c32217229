/*
 * Enumerates nine fixed destinations, Home through Admin, in declared order.
 */
package com.dp.uberelevatorapp.domain

enum class Destination { Home, Work, Calendar, Projects, Plans, Inbox, Account, Referrals, Admin }
