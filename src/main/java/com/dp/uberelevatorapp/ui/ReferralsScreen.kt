/*
 * Shows a customer their referral points wallet, the referrals they have made and their points
 * activity, and lets them submit a new referral from a bottom sheet. Data comes in only through
 * the read-only AppState, and every action goes out as an AppIntent through send. The form fields
 * live in saveable local state. At submit time the current referral count is stored, and an effect
 * closes and clears the form once the wallet's referral list grows past that count. If the list
 * never grows, the sheet stays open and shows state.error.
 */
package com.dp.uberelevatorapp.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dp.uberelevatorapp.R
import com.dp.uberelevatorapp.domain.AppIntent
import com.dp.uberelevatorapp.domain.AppState
import com.dp.uberelevatorapp.ui.theme.BrandColors

/**
 * The opt-in is needed because ModalBottomSheet and rememberModalBottomSheetState are experimental
 * Material3 APIs.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReferralsScreen(state: AppState, send: (AppIntent) -> Unit) {
    // A null session gives a null role, which is not "customer", so both a missing session and any
    // other role render nothing at all.
    if (state.session?.role != "customer") return
    val wallet = state.referralWallet
    // Every piece of form state uses rememberSaveable, so a half-filled referral survives
    // configuration changes and activity recreation.
    var showForm by rememberSaveable { mutableStateOf(false) }
    var name by rememberSaveable { mutableStateOf("") }
    var phone by rememberSaveable { mutableStateOf("") }
    var building by rememberSaveable { mutableStateOf("") }
    var consent by rememberSaveable { mutableStateOf(false) }
    // Index 0 is the Referrals tab and index 1 is Points activity, matching the order of labels
    // passed to ServiceTabs.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    // -1 means no submission is pending. Otherwise it holds the referral count at the moment of
    // submit: with 3 referrals it becomes 3, and the form resets once the size reaches 4.
    var submittedCount by rememberSaveable { mutableIntStateOf(-1) }
    // Once the submitted referral appears in the wallet, close and clear the form.
    LaunchedEffect(wallet?.referrals?.size) {
        // The effect reruns only when the list size changes, so a failed submit never resets the
        // form. A null wallet counts as 0 referrals.
        if (submittedCount >= 0 && (wallet?.referrals?.size ?: 0) > submittedCount) {
            showForm = false
            name = ""
            phone = ""
            building = ""
            consent = false
            submittedCount = -1
            // Switching back to the first tab makes the newly added referral visible in the list.
            tab = 0
        }
    }
    LazyColumn(
        contentPadding = PaddingValues(start = 20.dp, top = 16.dp, end = 20.dp, bottom = 100.dp),
        verticalArrangement = Arrangement.spacedBy(22.dp),
    ) {
        item { ServiceHeading("Referrals", "Refer a building and earn booking credit.") }
        // Until the wallet arrives, only a retry is offered, and it is disabled while a load is in
        // progress.
        if (wallet == null) {
            item {
                ServiceEmpty("Your rewards are loading", "Refresh to check your balance and the current referral programme.", ServiceSymbol.Gift)
                TextButton({ send(AppIntent.RefreshReferrals) }, enabled = !state.loading) { Text("Try again") }
            }
        } else {
            item { Text("Your points", fontSize = 13.sp, fontWeight = FontWeight.SemiBold) }
            item {
                Surface(shape = RoundedCornerShape(27.dp), color = BrandColors.Midnight) {
                    Column(Modifier.fillMaxWidth().padding(22.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                                Text(
                                    "${wallet.balance} points",
                                    color = Color.White,
                                    fontSize = 34.sp,
                                    lineHeight = 39.sp,
                                    letterSpacing = (-1).sp,
                                    fontWeight = FontWeight.SemiBold,
                                )
                                // Credit is balance times pointValue, formatted with grouping and
                                // two decimals in the default locale. For example, 2500 points at
                                // 1.0 gives "₹2,500.00" in an English locale.
                                Text(
                                    "₹${"%,.2f".format(wallet.balance * wallet.pointValue)} in booking credit",
                                    color = BrandColors.OnDark,
                                    fontSize = 13.sp,
                                )
                            }
                            // This button and the ArrowButton below both just open the sheet, and
                            // both are disabled while loading.
                            FilledIconButton({ showForm = true }, Modifier.size(55.dp), enabled = !state.loading) {
                                ServiceIcon(ServiceSymbol.Plus)
                            }
                        }
                        ArrowButton("Refer a building", { showForm = true }, enabled = !state.loading)
                        Text("Earn ${wallet.reward} points per approved referral.", color = BrandColors.OnDark, fontSize = 12.sp)
                    }
                }
            }
            item { Text("How points work", fontSize = 13.sp, fontWeight = FontWeight.SemiBold) }
            item {
                Text(
                    "1 point = ₹${"%.2f".format(wallet.pointValue)}. Redeem up to ${wallet.maxPercent}% of a new ticket’s booking charge. Value and limits are set by the office.",
                    color = ServiceStyle.Muted,
                    fontSize = 12.sp,
                    lineHeight = 19.sp,
                )
            }
            item { ServiceTabs(listOf("Referrals (${wallet.referrals.size})", "Points activity"), tab, { tab = it }) }
            if (tab == 0) {
                // When a list is empty, the empty-state item is shown and items() then adds
                // nothing. When the list has entries, only the cards appear.
                if (wallet.referrals.isEmpty()) item {
                    ServiceEmpty("No referrals yet", "Refer a neighbour who needs elevator support and track the review here.", ServiceSymbol.Gift)
                }
                items(wallet.referrals) { referral -> ReferralCard(referral) }
            } else {
                if (wallet.ledger.isEmpty()) item {
                    ServiceEmpty("No points activity yet", "Approved referrals and booking redemptions appear with their audit trail.", ServiceSymbol.Gift)
                }
                items(wallet.ledger) { entry -> LedgerCard(entry) }
            }
        }
    }
    if (showForm) {
        // Dismissal is ignored while loading, so the sheet cannot be swiped away during an
        // in-flight submit. skipPartiallyExpanded opens it straight to full height.
        ModalBottomSheet(
            onDismissRequest = { if (!state.loading) showForm = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = Color.White,
        ) {
            // Scrolling plus imePadding keep the lower fields and the submit button reachable when
            // the soft keyboard is open.
            Column(
                Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).imePadding().padding(start = 22.dp, end = 22.dp, bottom = 32.dp),
                verticalArrangement = Arrangement.spacedBy(15.dp),
            ) {
                ServiceHeading("Make a referral", "We’ll contact them about elevator care.")
                // take(120) caps the name length, so pasted longer text is silently truncated
                // rather than rejected.
                OutlinedTextField(
                    name,
                    { name = it.take(120) },
                    Modifier.fillMaxWidth(),
                    enabled = !state.loading,
                    label = { Text("Name") },
                    shape = RoundedCornerShape(14.dp),
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words),
                    singleLine = true,
                )
                // Phone input is capped at 30 characters and uses the phone keyboard. No format
                // check is made here, so only non-blankness gates submit.
                OutlinedTextField(
                    phone,
                    { phone = it.take(30) },
                    Modifier.fillMaxWidth(),
                    enabled = !state.loading,
                    label = { Text("Phone") },
                    shape = RoundedCornerShape(14.dp),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    singleLine = true,
                )
                // The building field is capped at 255 characters and is optional: the submit
                // button does not check it.
                OutlinedTextField(
                    building,
                    { building = it.take(255) },
                    Modifier.fillMaxWidth(),
                    enabled = !state.loading,
                    label = { Text("Building or locality") },
                    shape = RoundedCornerShape(14.dp),
                    singleLine = true,
                )
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    Checkbox(consent, { consent = it }, enabled = !state.loading)
                    Text(
                        "I have permission to share this person’s contact details.",
                        color = ServiceStyle.Muted,
                        fontSize = 12.sp,
                        lineHeight = 18.sp,
                    )
                }
                // This is the shared app-level error, so any error currently in state appears
                // inside the sheet, not only one from this submit.
                state.error?.let {
                    Text(
                        it,
                        color = MaterialTheme.colorScheme.error,
                        fontSize = 12.sp,
                        lineHeight = 18.sp,
                    )
                }
                // Name and phone must be non-blank and consent must be ticked. Values are trimmed
                // only when sent, so the fields keep their raw text.
                Button(
                    {
                        // The count is taken before sending so the effect above can detect growth.
                        // With no wallet it starts from 0.
                        submittedCount = wallet?.referrals?.size ?: 0
                        send(AppIntent.SubmitReferral(name.trim(), phone.trim(), building.trim(), consent))
                    },
                    Modifier.fillMaxWidth().heightIn(min = 52.dp),
                    enabled = !state.loading && name.isNotBlank() && phone.isNotBlank() && consent,
                    shape = RoundedCornerShape(14.dp),
                ) { Text(if (state.loading) "Submitting…" else "Send referral for review") }
            }
        }
    }
}

/**
 * This draws the title and subtitle as two separate Texts directly in the item scope, with the
 * subtitle offset 5dp from the top.
 */
@Composable
private fun LazyItemScope.ReferralsTitle() {
    Text(
        "Refer & earn",
        color = ServiceStyle.Ink,
        fontSize = 35.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = (-1).sp
    )
    Text(
        "Help more buildings move better.",
        color = ServiceStyle.Muted,
        fontSize = 13.sp,
        modifier = Modifier.padding(top = 5.dp)
    )
}

@Composable
private fun RefreshRewardsButtonLabel() {
    Text("Refresh rewards")
}

/**
 * Crop fills the full width at a fixed 215dp height and trims overflow, then the corners are
 * rounded by clipping. The image has no content description.
 */
@Composable
private fun LazyItemScope.RewardTokensImage() {
    Image(
        painter = painterResource(R.drawable.reward_tokens),
        contentDescription = null,
        contentScale = ContentScale.Crop,
        modifier = Modifier
            .fillMaxWidth()
            .height(215.dp)
            .clip(RoundedCornerShape(28.dp))
    )
}

@Composable
private fun ArrowGlyph() {
    ServiceGlyph(ServiceSymbol.Arrow, Color.White)
}

/**
 * Each of the three steps gets weight 1f, so the columns share the row width equally regardless of
 * label length.
 */
@Composable
private fun LazyItemScope.HowItWorksSection() {
    ServiceHeading("How it works")
    Spacer(Modifier.height(15.dp))
    Row(Modifier, Arrangement.spacedBy(13.dp), Alignment.Top) {
        // forEachIndexed supplies a 0-based index, which StepNumberBadge turns into the displayed
        // 1-based step number.
        listOf("Share building details", "Office verifies", "Earn points").forEachIndexed { index, label ->
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // RoundedCornerShape(50) is a 50 percent corner radius, which makes the 44dp
                // square badge a circle.
                Surface(
                    color = Color.White,
                    shape = RoundedCornerShape(50)
                ) { StepNumberBadge(index) }
                Text(
                    label,
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                    color = ServiceStyle.Ink
                )
            }
        }
    }
}

/**
 * This shows step + 1, so index 0 renders "1" and index 2 renders "3", centred in a fixed 44dp
 * box.
 */
@Composable
private fun StepNumberBadge(step: Int) {
    Box(Modifier.size(44.dp), contentAlignment = Alignment.Center) {
        Text((step + 1).toString(), fontSize = 19.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * This is an empty-state variant for the referrals list that uses the same gift symbol as the main
 * screen's empty states.
 */
@Composable
private fun LazyItemScope.FirstReferralEmptyState() {
    ServiceEmpty(
        "Your first referral starts here",
        "Once you submit a contact, follow its review status here.",
        ServiceSymbol.Gift
    )
}

/**
 * This is the points-activity empty state, with wording that differs from the one used inline in
 * ReferralsScreen.
 */
@Composable
private fun LazyItemScope.NoPointsActivityEmptyState() {
    ServiceEmpty(
        "No points activity yet",
        "Points earned and redeemed will appear here.",
        ServiceSymbol.Gift
    )
}

/**
 * Each of these label composables is a bare Text with no styling of its own, so it takes the style
 * of the slot it is placed in.
 */
@Composable
private fun ContactNameLabel() {
    Text("Contact name")
}

@Composable
private fun MobileWithCountryCodeLabel() {
    Text("Mobile with country code")
}

@Composable
private fun BuildingLocationLabel() {
    Text("Building / location")
}
