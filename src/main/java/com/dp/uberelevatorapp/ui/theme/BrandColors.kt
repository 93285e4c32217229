/*
 * Named brand color constants kept in one object; Theme.kt maps them onto Material 3 color roles,
 * so screens normally read them through MaterialTheme.colorScheme.
 */
package com.dp.uberelevatorapp.ui.theme

import androidx.compose.ui.graphics.Color

object BrandColors {
    val Midnight = Color(0xFF111318)
    val Ink = Color(0xFF15171C)
    val Primary = Color(0xFFCC2028)
    val PrimaryContainer = Color(0xFFFBE9EC)
    val OnPrimaryContainer = Color(0xFF841526)
    /**
     * Highlight backs both inversePrimary and tertiaryContainer in the theme.
     */
    val Highlight = Color(0xFFF6D7DC)
    val Muted = Color(0xFF676A71)
    val Paper = Color(0xFFF7F7F5)
    val Mist = Color(0xFFF0F0ED)
    val Line = Color(0xFFE3E4E0)
    val Outline = Color(0xFF788597)
    val Steel = Color(0xFF34465F)
    val OnDark = Color(0xFFCCD6E3)
    val Success = Color(0xFF23734F)
    val Error = Color(0xFFB3261E)
    val Blue = Color(0xFF516BA0)
    val Amber = Color(0xFFA65E35)
}
