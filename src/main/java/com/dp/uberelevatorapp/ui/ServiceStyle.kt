/*
 * Gathers brand palette colors under service-facing names, plus one shared rounded shape with 24
 * dp corners.
 */
package com.dp.uberelevatorapp.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp
import com.dp.uberelevatorapp.ui.theme.BrandColors

object ServiceStyle {
    val Ink = BrandColors.Ink
    val Accent = BrandColors.Primary
    val Muted = BrandColors.Muted
    val Highlight = BrandColors.Highlight
    val Mist = BrandColors.Mist
    val Line = BrandColors.Line
    val Shape = RoundedCornerShape(24.dp)
}
