/*
 * Models the admin screen's actions as variants of one sealed interface, each carrying only the
 * values that action needs, so the compiler can check that a `when` over them covers every
 * variant.
 */
package com.dp.uberelevatorapp.domain

import android.net.Uri

sealed interface NativeAdminIntent {
    data object Refresh : NativeAdminIntent
    data class Search(val value: String) : NativeAdminIntent
    data class Dates(val from: String, val to: String) : NativeAdminIntent
    data class Filter(val key: String, val value: String) : NativeAdminIntent
    data class Status(val value: String) : NativeAdminIntent
    data class Page(val number: Int) : NativeAdminIntent
    data class Select(val row: AdminRecord?) : NativeAdminIntent
    /**
     * Section defaults to null, so callers may build Edit without naming one.
     */
    data class Edit(val action: AdminAction, val row: AdminRecord?, val section: String? = null) : NativeAdminIntent
    data class Choose(val option: AdminOption) : NativeAdminIntent
    /**
     * Value is typed Any?, so the compiler checks nothing about it: any type or null may arrive
     * here.
     */
    data class Change(val key: String, val value: Any?) : NativeAdminIntent
    data class Pick(val field: AdminField?) : NativeAdminIntent
    data class PickerSearch(val value: String) : NativeAdminIntent
    data class Upload(val field: String, val uri: Uri) : NativeAdminIntent
    data object Save : NativeAdminIntent
    data object Cancel : NativeAdminIntent
    data object Dismiss : NativeAdminIntent
    data object MoreOptions : NativeAdminIntent
}
