/*
 * Shared Compose pieces for the app's branded screens: a logo pair, a pill button that ends in a
 * white arrow disc, a photo hero card, and the bottom navigation. The hero uses the arrow button
 * for its call to action, and the button and the navigation draw their icons through ProfileGlyph
 * and ServiceGlyph in BrandColors. The navigation keeps no state of its own. It reads the session
 * role and the current destination from AppState and reports each tap only as AppIntent.Navigate
 * through the send callback, so whoever owns AppState has to handle that intent for the selection
 * to change.
 */
package com.dp.uberelevatorapp.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dp.uberelevatorapp.R
import com.dp.uberelevatorapp.domain.AppIntent
import com.dp.uberelevatorapp.domain.AppState
import com.dp.uberelevatorapp.domain.Destination
import com.dp.uberelevatorapp.domain.WorkVisibility
import com.dp.uberelevatorapp.ui.theme.BrandColors

/**
 * Emits two images with no layout of its own, so the caller's Row or Column decides how they sit;
 * the mark has no content description, so screen readers announce only the wordmark.
 */
@Composable
internal fun BrandLockup() {
    Image(
        painterResource(R.drawable.uber_mark),
        null,
        Modifier.size(32.dp),
    )
    Image(
        painterResource(R.drawable.uber_wordmark),
        "Uber Elevator",
        Modifier.width(92.dp).height(34.dp),
    )
}

/**
 * The label takes all the spare width, which pushes the white arrow disc to the end edge of a
 * full-width pill whose height is at least 56dp.
 */
@Composable
internal fun ArrowButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // The 6dp top and bottom padding around the 44dp disc gives 6 + 44 + 6 = 56dp, the same as the
    // minimum height, so the disc sits flush inside the pill.
    Button(
        onClick,
        modifier.fillMaxWidth().heightIn(min = 56.dp),
        enabled = enabled,
        shape = CircleShape,
        contentPadding = PaddingValues(start = 22.dp, top = 6.dp, end = 6.dp, bottom = 6.dp),
    ) {
        // Weight is available here because the Button content lambda runs in a RowScope.
        Text(label, Modifier.weight(1f), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Surface(
            shape = CircleShape,
            color = Color.White,
        ) {
            Box(Modifier.size(44.dp), contentAlignment = Alignment.Center) {
                ProfileGlyph(ProfileSymbol.Arrow, BrandColors.Midnight)
            }
        }
    }
}

/**
 * Full-width card with a cropped photo, a darkening gradient and white text, ending in an
 * ArrowButton that runs onClick.
 */
@Composable
internal fun PhotoHero(
    eyebrow: String,
    title: String,
    subtitle: String,
    action: String,
    onClick: () -> Unit,
) {
    // The box is at least 430dp tall. The clip rounds the photo and the gradient together, because
    // both fill the box.
    Box(
        Modifier.fillMaxWidth().heightIn(min = 430.dp).clip(RoundedCornerShape(30.dp)),
    ) {
        // Crop fills the whole card whatever the image's aspect ratio. A null description keeps
        // the photo out of accessibility output.
        Image(
            painterResource(R.drawable.service_hero),
            null,
            Modifier.matchParentSize(),
            contentScale = ContentScale.Crop,
        )
        // The gradient runs from clear at the top to 94% Midnight at the bottom, so the white text
        // below stays readable over any part of the photo.
        Box(
            Modifier
                .matchParentSize()
                .background(
                    Brush.verticalGradient(
                        listOf(
                            Color.Transparent,
                            BrandColors.Midnight.copy(alpha = .18f),
                            BrandColors.Midnight.copy(alpha = .94f),
                        ),
                    ),
                ),
        )
        // Text starts 20 + 200 = 220dp down, leaving the upper part for the photo. Only this
        // Column adds to the box's size, because the image and gradient use matchParentSize, so
        // long text makes the card grow past 430dp.
        Column(
            Modifier.fillMaxWidth().padding(20.dp).padding(top = 200.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                eyebrow.uppercase(),
                color = Color.White.copy(alpha = .85f),
                fontSize = 10.sp,
                letterSpacing = 1.5.sp,
            )
            Text(
                title,
                color = Color.White,
                fontSize = 35.sp,
                lineHeight = 37.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = (-1).sp,
            )
            Text(
                subtitle,
                color = Color.White.copy(alpha = .88f),
                fontSize = 14.sp,
                lineHeight = 21.sp,
            )
            Spacer(Modifier.height(3.dp))
            ArrowButton(action, onClick)
        }
    }
}

/**
 * Chooses between two layouts by session role. Every tap sends AppIntent.Navigate for the tapped
 * destination.
 */
@Composable
internal fun FloatingNavigation(state: AppState, send: (AppIntent) -> Unit) {
    // A missing session becomes an empty role string, so the destination list is still asked for
    // when nobody is signed in.
    val destinations = WorkVisibility.destinations(state.session?.role.orEmpty())
    // The admin role gets a standard Material NavigationBar. The early return below keeps the
    // custom row from drawing as well.
    if (state.session?.role == "admin") {
        NavigationBar(containerColor = Color.White, tonalElevation = 0.dp) {
            // Admin and Account get fixed labels. Any other destination shows its enum name as it
            // stands.
            destinations.forEach { destination ->
                val label = when (destination) {
                    Destination.Admin -> "Modules"
                    Destination.Account -> "Account"
                    else -> destination.name
                }
                NavigationBarItem(
                    selected = state.destination == destination,
                    onClick = { send(AppIntent.Navigate(destination)) },
                    icon = {
                        if (destination == Destination.Account) {
                            ProfileGlyph(
                                ProfileSymbol.Person,
                                if (state.destination == destination) BrandColors.Primary else BrandColors.Muted,
                            )
                        } else {
                            // In this bar only Home and Work have their own icon; every other
                            // non-Account destination falls back to the grid symbol.
                            ServiceGlyph(
                                when (destination) {
                                    Destination.Home -> ServiceSymbol.Home
                                    Destination.Work -> ServiceSymbol.Work
                                    else -> ServiceSymbol.Grid
                                },
                                if (state.destination == destination) BrandColors.Primary else BrandColors.Muted,
                            )
                        }
                    },
                    label = { Text(label, fontSize = 11.sp) },
                    colors = NavigationBarItemDefaults.colors(
                        selectedTextColor = BrandColors.Primary,
                        indicatorColor = BrandColors.PrimaryContainer,
                        unselectedTextColor = BrandColors.Muted,
                    ),
                )
            }
        }
        // Without this return, admins would see both bars stacked.
        return
    }

    Row(
        Modifier
            .fillMaxWidth()
            .background(BrandColors.Paper)
            .navigationBarsPadding()
            .padding(horizontal = 14.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top,
    ) {
        // Account also counts as selected while Referrals is showing, so the profile tab stays lit
        // on that sub-screen.
        destinations.forEach { destination ->
            val selected = state.destination == destination ||
                (destination == Destination.Account && state.destination == Destination.Referrals)
            // Account is labelled "Profile" here but "Account" in the admin bar.
            val label = when (destination) {
                Destination.Admin -> "Modules"
                Destination.Account -> "Profile"
                Destination.Home -> if (state.session?.role == "admin") "Overview" else "Home"
                else -> destination.name
            }
            // Each destination gets an equal share of the width. The selectable modifier with
            // Role.Tab gives the item its click handling and announces it as a tab with its
            // selected state.
            Column(
                Modifier
                    .weight(1f)
                    .selectable(selected, role = Role.Tab) { send(AppIntent.Navigate(destination)) }
                    .padding(vertical = 3.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                // The selected item becomes a filled Primary circle with a 3dp shadow. Unselected
                // items are flat white circles.
                Surface(
                    shape = CircleShape,
                    color = if (selected) BrandColors.Primary else Color.White,
                    tonalElevation = 0.dp,
                    shadowElevation = if (selected) 3.dp else 0.dp,
                ) {
                    Box(Modifier.size(49.dp), contentAlignment = Alignment.Center) {
                        // The icon colour inverts against the circle: white on Primary when
                        // selected, Ink on white otherwise.
                        val tint = if (selected) Color.White else BrandColors.Ink
                        if (destination == Destination.Account) {
                            ProfileGlyph(ProfileSymbol.Person, tint)
                        } else {
                            // This mapping covers more destinations than the admin bar. Calendar,
                            // Projects and Plans get their own symbols, and anything else still
                            // gets the grid.
                            ServiceGlyph(
                                when (destination) {
                                    Destination.Home -> ServiceSymbol.Home
                                    Destination.Work -> ServiceSymbol.Work
                                    Destination.Calendar -> ServiceSymbol.Calendar
                                    Destination.Projects -> ServiceSymbol.Lift
                                    Destination.Plans -> ServiceSymbol.Plan
                                    else -> ServiceSymbol.Grid
                                },
                                tint,
                            )
                        }
                    }
                }
                // The label colour stays Ink either way. Only the font weight marks the selected
                // tab.
                Text(
                    label,
                    color = BrandColors.Ink,
                    fontSize = 10.sp,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                )
            }
        }
    }
}
