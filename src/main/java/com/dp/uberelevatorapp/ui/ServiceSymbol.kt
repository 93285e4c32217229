/*
 * Lists the symbols the service UI can show and maps a tag string to one of them.
 */
package com.dp.uberelevatorapp.ui

enum class ServiceSymbol { Home, Work, Lift, Gift, Clock, Check, Photo, Arrow, Calendar, Search, Plus, Location, Plan, Grid, ChevronRight;
    companion object {
        /**
         * The match is exact, so any other tag falls back to Work.
         */
        fun forTag(tag: String) = when (tag) {
            "breakdown" -> Lift
            "maintenance" -> Calendar
            else -> Work
        }
    }
}
