/*
 * Provides Compose building blocks for service screens: stroked line glyphs, icon tiles, headings,
 * white panels, a tab strip, empty states, stat cards and status pills, plus two plain text
 * formatters for status and date strings. ServiceGlyph draws every symbol. ServiceIcon and
 * ServiceTile wrap it with a color or a fixed box, and ServiceEmpty stacks a tile and two texts
 * inside ServicePanel. ServiceStatus picks a color from the raw status string and shows the text
 * from serviceStatusLabel. Apart from the tab strip's remembered scroll position, the components
 * keep no state, and selection and actions go back to the caller through lambdas.
 */
package com.dp.uberelevatorapp.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dp.uberelevatorapp.ui.theme.BrandColors

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Draws the symbol as round-capped outlines on a 24-unit grid. The grid is scaled by the canvas's
 * smaller side and starts at the top-left corner. For example, on a 48x40 canvas s = 40/24 ≈ 1.67,
 * so grid point (12,12) lands at (20,20) and the strokes are about 2.8px wide. The glyph is
 * therefore not centred on a non-square canvas.
 */
@Composable
fun ServiceGlyph(
    symbol: ServiceSymbol,
    color: Color = ServiceStyle.Accent,
    modifier: Modifier = Modifier.size(24.dp),
) {
    Canvas(modifier) {
        // Glyphs are laid out on a 24x24 grid scaled to the canvas.
        val s = size.minDimension / 24f
        // The stroke width grows with s so line weight stays in proportion to the icon size. The
        // helpers below all share this one Stroke.
        val stroke = Stroke(width = s * 1.7f, cap = StrokeCap.Round)
        // drawLine takes a width and cap rather than a Stroke style, so this helper passes
        // stroke.width and the round cap separately to match the other shapes.
        fun line(x1: Float, y1: Float, x2: Float, y2: Float) {
            drawLine(color, Offset(x1 * s, y1 * s), Offset(x2 * s, y2 * s), stroke.width, StrokeCap.Round)
        }
        // Rectangles are outlined only, with corners rounded by 2 grid units at any scale.
        fun rect(x: Float, y: Float, w: Float, h: Float) {
            drawRoundRect(
                color,
                Offset(x * s, y * s),
                Size(w * s, h * s),
                CornerRadius(s * 2f, s * 2f),
                style = stroke,
            )
        }
        // The first pair moves the pen without drawing and each later pair draws a segment to it.
        // The path is never closed, so three points give two strokes, as in the chevron. A single
        // pair draws nothing.
        fun path(vararg pairs: Pair<Float, Float>) {
            val path = Path()
            pairs.forEachIndexed { index, (x, y) ->
                if (index == 0) path.moveTo(x * s, y * s) else path.lineTo(x * s, y * s)
            }
            drawPath(path, color, style = stroke)
        }
        when (symbol) {
            ServiceSymbol.Grid -> {
                rect(3f, 3f, 7f, 7f)
                rect(14f, 3f, 7f, 7f)
                rect(3f, 14f, 7f, 7f)
                rect(14f, 14f, 7f, 7f)
            }
            ServiceSymbol.Home -> {
                path(3f to 10f, 12f to 3f, 21f to 10f)
                path(5f to 9f, 5f to 21f, 19f to 21f, 19f to 9f)
                rect(10f, 14f, 4f, 7f)
            }
            ServiceSymbol.Work -> {
                rect(3f, 7f, 18f, 14f)
                rect(8f, 3f, 8f, 4f)
                line(3f, 13f, 21f, 13f)
                line(12f, 11f, 12f, 15f)
            }
            ServiceSymbol.Lift -> {
                rect(4f, 3f, 16f, 19f)
                line(12f, 7f, 12f, 22f)
                path(7f to 11f, 9f to 9f, 11f to 11f)
                path(14f to 14f, 16f to 16f, 18f to 14f)
            }
            ServiceSymbol.Gift -> {
                rect(4f, 10f, 16f, 11f)
                rect(2f, 7f, 20f, 4f)
                line(12f, 7f, 12f, 21f)
                // The two ovals touch at x = 12 and form the bow loops above the lid rectangle.
                drawOval(color, Offset(5f * s, 2f * s), Size(7f * s, 5f * s), style = stroke)
                drawOval(color, Offset(12f * s, 2f * s), Size(7f * s, 5f * s), style = stroke)
            }
            ServiceSymbol.Clock -> {
                // drawCircle takes the radius before the centre: radius 9 at (12,12). The hands
                // then run from the top point down to the centre and out towards the lower right.
                drawCircle(color, 9f * s, Offset(12f * s, 12f * s), style = stroke)
                path(12f to 6f, 12f to 12f, 16f to 14f)
            }
            ServiceSymbol.Check -> {
                path(5f to 12f, 10f to 17f, 20f to 6f)
            }
            ServiceSymbol.Photo -> {
                rect(3f, 5f, 18f, 16f)
                drawCircle(color, 2f * s, Offset(9f * s, 10f * s), style = stroke)
                path(4f to 19f, 10f to 13f, 13f to 16f, 16f to 12f, 21f to 17f)
            }
            ServiceSymbol.Arrow -> {
                line(4f, 12f, 20f, 12f)
                path(14f to 6f, 20f to 12f, 14f to 18f)
            }
            ServiceSymbol.Calendar -> {
                rect(3f, 5f, 18f, 16f)
                line(3f, 10f, 21f, 10f)
                line(8f, 3f, 8f, 7f)
                line(16f, 3f, 16f, 7f)
                line(7f, 15f, 10f, 15f)
                line(14f, 15f, 17f, 15f)
            }
            ServiceSymbol.Search -> {
                drawCircle(color, 6.5f * s, Offset(10f * s, 10f * s), style = stroke)
                line(15f, 15f, 21f, 21f)
            }
            ServiceSymbol.Plus -> {
                line(12f, 4f, 12f, 20f)
                line(4f, 12f, 20f, 12f)
            }
            ServiceSymbol.Location -> {
                drawCircle(color, 3f * s, Offset(12f * s, 9f * s), style = stroke)
                // With a start of 180° and a sweep of 180°, the arc is the upper half of a 16-unit
                // circle centred at (12,9). It runs from (4,9) over the top to (20,9). Because
                // useCenter is false, no wedge lines are drawn.
                drawArc(
                    color,
                    180f,
                    180f,
                    false,
                    topLeft = Offset(4f * s, 1f * s),
                    size = Size(16f * s, 16f * s),
                    style = stroke,
                )
                // Continues from the arc's two ends at (4,9) and (20,9) down to the pin tip at
                // (12,23), closing the teardrop outline.
                path(4f to 9f, 5f to 13f, 12f to 23f, 19f to 13f, 20f to 9f)
            }
            ServiceSymbol.Plan -> {
                rect(5f, 3f, 14f, 18f)
                line(9f, 8f, 15f, 8f)
                line(9f, 12f, 15f, 12f)
                line(9f, 16f, 13f, 16f)
            }
            ServiceSymbol.ChevronRight -> path(9f to 6f, 15f to 12f, 9f to 18f)
        }
    }
}

@Composable
fun ServiceIcon(symbol: ServiceSymbol) {
    // Takes its color from LocalContentColor so the icon matches whatever content color the
    // enclosing component provides, at the default 24dp size.
    ServiceGlyph(symbol, LocalContentColor.current)
}

@Composable
fun ServiceTile(
    symbol: ServiceSymbol,
    background: Color = ServiceStyle.Mist,
) {
    Surface(shape = RoundedCornerShape(14.dp), color = background) {
        // The glyph keeps its default 24dp size, centred in the 44dp box, which leaves a 10dp
        // margin on each side.
        Box(Modifier.size(44.dp), contentAlignment = Alignment.Center) {
            ServiceGlyph(symbol)
        }
    }
}

/**
 * The subtitle line is left out when it is blank, including whitespace only. The action button
 * appears only when action is non-null, and onAction defaults to doing nothing.
 */
@Composable
fun ServiceHeading(
    title: String,
    subtitle: String = "",
    action: String? = null,
    onAction: () -> Unit = {},
) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column all width the button does not need, so long titles wrap
        // instead of pushing the button off the row.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                title,
                color = ServiceStyle.Ink,
                fontSize = 20.sp,
                lineHeight = 25.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = (-0.4).sp,
            )
            if (subtitle.isNotBlank()) {
                Text(subtitle, color = ServiceStyle.Muted, fontSize = 12.sp, lineHeight = 18.sp)
            }
        }
        if (action != null) {
            TextButton(onClick = onAction) { Text(action, fontSize = 12.sp) }
        }
    }
}

/**
 * The caller's modifier is applied before fillMaxWidth, so the panel always spans the available
 * width. Children are laid out in a column with 20dp padding and 14dp gaps.
 */
@Composable
fun ServicePanel(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = ServiceStyle.Shape,
        color = Color.White,
    ) {
        Column(
            Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            content()
        }
    }
}

/**
 * The strip is stateless: only the tab whose index equals selected is highlighted, and a selected
 * value outside the label range highlights none. A tap only reports its index through onSelect, so
 * the highlight moves only after the caller passes the new index back. Tabs are matched by
 * position, so duplicate labels still work.
 */
@Composable
fun ServiceTabs(
    labels: List<String>,
    selected: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // horizontalScroll lets a long list of labels run past the screen edge and be swiped into view
    // instead of being squeezed.
    Row(
        modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .background(Color.Transparent, RoundedCornerShape(50))
            .padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        labels.forEachIndexed { index, label ->
            val isSelected = index == selected
            Surface(
                shape = RoundedCornerShape(50),
                color = if (isSelected) ServiceStyle.Accent else Color.White,
            ) {
                // selectable with Role.Tab reports each item to accessibility services as a tab
                // with its selected state. The 46dp minimum height keeps every tab a usable touch
                // target.
                Box(
                    Modifier
                        .selectable(
                            selected = isSelected,
                            role = Role.Tab,
                            onClick = { onSelect(index) },
                        )
                        .defaultMinSize(minHeight = 46.dp)
                        .padding(horizontal = 18.dp, vertical = 11.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        label,
                        color = if (isSelected) Color.White else ServiceStyle.Muted,
                        fontSize = 13.sp,
                        fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                    )
                }
            }
        }
    }
}

@Composable
fun ServiceEmpty(
    title: String,
    description: String,
    symbol: ServiceSymbol = ServiceSymbol.Work,
) {
    ServicePanel {
        ServiceTile(symbol)
        Text(title, color = ServiceStyle.Ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        Text(description, color = ServiceStyle.Muted, fontSize = 13.sp, lineHeight = 21.sp)
    }
}

/**
 * Each pair is read as (value, label), with the large number first. weight(1f) makes all cards
 * equal width, so three pairs each get about a third of the row minus the 9dp gaps. An empty list
 * draws an empty row.
 */
@Composable
fun ServiceStats(values: List<Pair<String, String>>) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.Top,
    ) {
        values.forEach { (value, label) ->
            Surface(
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(18.dp),
                color = Color.White,
            ) {
                Column(
                    Modifier.padding(horizontal = 14.dp, vertical = 17.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Text(
                        value,
                        color = ServiceStyle.Ink,
                        fontSize = 27.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        label,
                        color = ServiceStyle.Muted,
                        fontSize = 11.sp,
                        lineHeight = 16.sp,
                    )
                }
            }
        }
    }
}

/**
 * Color matching is exact and case-sensitive. "Completed" gets the success color but "completed"
 * falls through to blue, as do "Work Done", "In Process" and any unknown text.
 */
@Composable
fun ServiceStatus(status: String) {
    val color = when (status) {
        "Completed", "approved", "active", "Closed" -> BrandColors.Success
        "Cancelled", "rejected", "expired", "Hold" -> BrandColors.Amber
        else -> BrandColors.Blue
    }
    // The pill fill is the status color at 9% alpha, while the dot and label use it at full
    // strength so they stand out against the tint.
    Surface(shape = RoundedCornerShape(50), color = color.copy(alpha = 0.09f)) {
        Row(
            Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.size(5.dp).background(color, RoundedCornerShape(50)))
            Text(
                serviceStatusLabel(status),
                color = color,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}

/**
 * Three raw statuses get friendlier wording. Any other value only has its first character
 * upper-cased, so "approved" becomes "Approved" and an empty string stays empty.
 */
fun serviceStatusLabel(status: String) = when (status) {
    "Work Done" -> "Awaiting approval"
    "In Process" -> "In progress"
    "Hold" -> "On hold"
    else -> status.replaceFirstChar { it.uppercase() }
}

/**
 * Tries three readings in turn: a full instant, then a plain date taken from the first 10
 * characters, then the raw text cut to 16 characters. Any parse exception is caught, so the
 * function never throws on bad input.
 */
fun serviceDate(value: String): String {
    // Missing dates are shown as a scheduling note, not as empty text.
    if (value.isBlank()) return "To be scheduled"
    return runCatching {
        // Instant.parse accepts only an ISO-8601 instant with a Z or offset. The result is shifted
        // into the device's time zone and shown as day, short month name and 12-hour time. The
        // month name comes from the default locale.
        Instant.parse(value)
            .atZone(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("d MMM · h:mm a"))
    }.getOrElse {
        // If the date parse also fails, the first 16 characters of the input are returned as-is.
        // Shorter input is returned whole.
        runCatching {
            // Taking the first 10 characters lets a date-time without a zone, which Instant.parse
            // rejects, still show its date part, provided it begins with a yyyy-MM-dd date.
            LocalDate.parse(value.take(10))
                .format(DateTimeFormatter.ofPattern("d MMM yyyy"))
        }.getOrDefault(value.take(16))
    }
}
