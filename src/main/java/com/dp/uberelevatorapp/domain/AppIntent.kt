/*
 * Defines every action as an AppIntent value, each carrying just the data that action needs.
 * Actions without parameters are data objects, which are singletons with a readable toString,
 * while the rest are data classes compared by their fields.
 */
package com.dp.uberelevatorapp.domain

import android.net.Uri

/**
 * Being sealed, all implementations are in this file, so an exhaustive when over AppIntent needs
 * no else branch and stops compiling when a new case is added but left unhandled.
 */
sealed interface AppIntent {
    data class Login(val email: String, val password: String) : AppIntent
    data class RegisterGuest(val name: String, val email: String, val phone: String, val password: String) : AppIntent
    /**
     * serviceTab defaults to null rather than false, so "not specified" stays distinct from an
     * explicit false.
     */
    data class Navigate(val destination: Destination, val serviceTab: Boolean? = null) : AppIntent
    data object Refresh : AppIntent
    /**
     * redeemPoints defaults to 0 and expectedAmount to null, so both can be omitted.
     */
    data class CreateTicket(val title: String, val description: String, val type: String, val priority: String, val redeemPoints: Int = 0, val expectedAmount: Double? = null) : AppIntent
    data class UploadPhoto(val uri: Uri, val type: String) : AppIntent
    data class UploadVoice(val path: String) : AppIntent
    data class AddComment(val text: String) : AppIntent
    data class ChangeStatus(val status: String, val note: String) : AppIntent
    data class PayInvoice(val id: Long) : AppIntent
    data class SelectWorkTab(val services: Boolean) : AppIntent
    data object EditProfile : AppIntent
    data object DismissProfileEditor : AppIntent
    data class UpdateProfile(val name: String, val phone: String) : AppIntent
    data class DismissOffer(val key: String) : AppIntent
    data object Logout : AppIntent
    data class SubmitReferral(val name: String, val phone: String, val building: String, val consent: Boolean) : AppIntent
    data object DismissMessage : AppIntent
    data class ReportError(val message: String) : AppIntent
    data class SocketStatus(val status: String) : AppIntent

    data object Sync : AppIntent
    data class RetryPending(val id: Long) : AppIntent
    data class DiscardPending(val id: Long) : AppIntent
    data object Reconnect : AppIntent
    data class ReadNotice(val id: Long) : AppIntent
    data object RefreshReferrals : AppIntent
    data object RefreshPromotions : AppIntent
    data class ResolveQr(val value: String) : AppIntent
    data object Back : AppIntent
    /**
     * lift is optional and defaults to null.
     */
    data class ComposeTicket(val lift: Lift? = null) : AppIntent
    data class OpenTicket(val id: Long) : AppIntent
    data class OpenInvoice(val id: Long) : AppIntent
    data class OpenAdmin(val path: String) : AppIntent
    data object CloseAllAdmin : AppIntent
    data object CloseAdmin : AppIntent
}
