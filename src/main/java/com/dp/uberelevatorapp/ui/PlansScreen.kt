/*
 * Builds a scrollable maintenance and billing screen from lists of plans and invoices, and reports
 * user actions only by passing AppIntent navigation values to the send callback. PlansScreen emits
 * LazyColumn items in a fixed order: a heading, caller-supplied banners, an active-plan count,
 * then either an empty-state card or one CarePlanCard per plan, and finally billing with an
 * outstanding-balance summary and one row per invoice. CarePlanCard works out the remaining visits
 * and a usage bar from each plan's counts, formats dates through careDate and shows status with
 * CareStatus. money and careDate turn raw values into display text and return fallback text when
 * parsing or formatting throws.
 */
package com.dp.uberelevatorapp.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dp.uberelevatorapp.domain.AppIntent
import com.dp.uberelevatorapp.domain.Destination
import com.dp.uberelevatorapp.domain.Invoice
import com.dp.uberelevatorapp.domain.Plan
import com.dp.uberelevatorapp.ui.theme.BrandColors

import java.text.NumberFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Currency
import java.util.Locale

/**
 * CareMuted and CareShape are internal, so other files in this module can reuse the muted text
 * colour and the card shape.
 */
private val CareInk = BrandColors.Ink
internal val CareMuted = BrandColors.Muted
private val CareHighlight = BrandColors.Highlight
internal val CareShape = RoundedCornerShape(24.dp)

/**
 * Formats an amount in the given currency code; if the code is not usable,
 * falls back to the code followed by a plain grouped number.
 */
fun money(amount: Double, currency: String = "INR"): String = runCatching {
    // The en-IN locale sets grouping and symbol placement whatever the device locale is.
    // Currency.getInstance throws for an unrecognised code, and getOrElse catches that, so
    // money(1234.5, "ABC") yields "ABC 1,234.50".
    NumberFormat.getCurrencyInstance(Locale.forLanguageTag("en-IN")).apply {
        setCurrency(Currency.getInstance(currency))
    }.format(amount)
}.getOrElse { "$currency ${"%,.2f".format(Locale.US, amount)}" }

/** Parses the leading ISO date; otherwise shows the raw value, or a placeholder when blank. */
internal fun careDate(value: String): String = runCatching {
    // Only the first ten characters are parsed, so a value that carries a time after the ISO date
    // still shows just the day. The month name follows the device's default locale. Unparseable
    // text is shown unchanged, and blank text becomes the placeholder.
    LocalDate.parse(value.take(10))
        .format(DateTimeFormatter.ofPattern("d MMM yyyy", Locale.getDefault()))
}.getOrElse { value.ifBlank { "To be confirmed" } }

@Composable
fun PlansScreen(
    plans: List<Plan>,
    invoices: List<Invoice>,
    send: (AppIntent) -> Unit,
    banners: @Composable () -> Unit = {},
) {
    // Items appear in declaration order, and each fixed item has its own string key so Compose can
    // keep item state when the lists change.
    LazyColumn(
        contentPadding = PaddingValues(22.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        item("heading") {
            Text("The quiet things that prevent loud ones.",
                fontSize = 25.sp, fontWeight = FontWeight.SemiBold,
                letterSpacing = (-1).sp, lineHeight = 31.sp)
        }
        // The default banners lambda draws nothing, but the keyed item is still emitted.
        item(key = "promotions") { banners() }
        item("coverage-heading") {
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween,
                Alignment.CenterVertically) {
                Text("My maintenance", fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold)
                // The match ignores case, so "Active" and "ACTIVE" both count, while any other
                // status is left out of the number.
                val active = plans.count { it.status.equals("active", true) }
                Text("$active active", fontSize = 11.sp, color = CareMuted)
            }
        }
        // The empty-state card appears only when there are no plans, and in that case the plan
        // items below emit nothing.
        if (plans.isEmpty()) {
            item("no-plans") {
                Surface(shape = CareShape,
                    color = BrandColors.Line) {
                    Column(Modifier.fillMaxWidth().padding(24.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text("A little care goes a long way.",
                            fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                        Text("No maintenance plans are linked to your account yet. " +
                                "Contact the office to discuss coverage for your lifts.",
                            fontSize = 13.sp, color = CareMuted)
                        // The empty state sends the user to the Account destination to reach the
                        // office.
                        OutlinedButton(onClick = { send(AppIntent.Navigate(Destination.Account)) }) {
                            Text("Contact the office")
                        }
                    }
                }
            }
        }
        // The "plan-" prefix keeps these keys apart from invoice keys and the fixed item keys.
        // Plan ids must be unique, because LazyColumn rejects duplicate keys.
        items(plans, key = { "plan-${it.id}" }) { plan -> CarePlanCard(plan, send) }
        item("billing-heading") {
            Text("Billing", fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        }
        // Outstanding-balance summary, shown when any invoice still has a balance due.
        if (invoices.any { it.balance > 0 }) {
            item("balance-summary") {
                Surface(shape = RoundedCornerShape(18.dp), color = CareInk) {
                    Column(Modifier.fillMaxWidth().padding(21.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("OUTSTANDING BALANCE", fontSize = 9.sp,
                            letterSpacing = 1.7.sp, color = CareHighlight)
                        // Totals are kept separate per currency.
                        invoices.filter { it.balance > 0 }.groupBy { it.currency }.forEach { (currency, items) ->
                            val due = items.sumOf { it.balance }
                            // Each currency gets its own total line. For example, INR balances of
                            // 1000 and 500 plus a USD balance of 20 produce two lines: the INR
                            // 1500 total and USD 20.
                            Text(money(due, currency), fontSize = 28.sp,
                                fontWeight = FontWeight.SemiBold, color = Color.White)
                        }
                        // This counts invoices rather than currencies, so three unpaid invoices in
                        // two currencies read "3 invoices awaiting payment".
                        val awaiting = invoices.count { it.balance > 0 }
                        Text("$awaiting invoices awaiting payment", fontSize = 11.sp,
                            color = BrandColors.OnDark)
                    }
                }
            }
        }
        // This message and the balance summary never show together, because any() is false on an
        // empty list.
        if (invoices.isEmpty()) {
            item("no-invoices") {
                Surface(shape = RoundedCornerShape(16.dp), color = BrandColors.Line) {
                    Text("No invoices are available right now.", Modifier.fillMaxWidth().padding(18.dp),
                        fontSize = 12.sp, color = Color(0xFF454544))
                }
            }
        }
        // Rows are built by index, so PlansInvoiceItem receives the whole list and a position, and
        // the key reads the invoice id at that position.
        items(invoices.size, key = { "invoice-${invoices[it].id}" }) { PlansInvoiceItem(invoices, send, it) }
    }
}

@Composable
internal fun CarePlanCard(plan: Plan, send: (AppIntent) -> Unit) {
    Surface(shape = CareShape, color = Color.White,
        border = BorderStroke(1.dp, BrandColors.Line)) {
        Column {
            Column(Modifier.fillMaxWidth().background(BrandColors.Line).padding(22.dp),
                verticalArrangement = Arrangement.spacedBy(13.dp)) {
                Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                    // weight(1f) gives the lift label the leftover width, which keeps the status
                    // chip against the right edge.
                    Text("⇅  LIFT ${plan.lift}", fontSize = 10.sp,
                        letterSpacing = 1.sp, color = CareInk, modifier = Modifier.weight(1f))
                    CareStatus(plan.status)
                }
                Text(plan.name, fontSize = 24.sp, lineHeight = 29.sp,
                    fontWeight = FontWeight.SemiBold, letterSpacing = (-0.6).sp)
                if (plan.project.isNotBlank()) Text(plan.project, fontSize = 12.sp, color = CareMuted)
                if (plan.frequency.isNotBlank())
                    // Only the first character is capitalised, so "monthly" becomes "Monthly
                    // maintenance".
                    Text("${plan.frequency.replaceFirstChar { it.uppercase() }} maintenance",
                        fontSize = 11.sp, color = CareMuted)
            }
            Column(Modifier.padding(22.dp), verticalArrangement = Arrangement.spacedBy(15.dp)) {
                // Visits left in the plan's allowance.
                Row(verticalAlignment = Alignment.Bottom) {
                    // Remaining visits are included minus visits, clamped at zero. With 12
                    // included and 14 used, the card shows 0 rather than -2.
                    Text((plan.included - plan.visits).coerceAtLeast(0).toString(),
                        fontSize = 34.sp, fontWeight = FontWeight.Medium)
                    Text(" visits remaining", fontSize = 12.sp, color = CareMuted,
                        modifier = Modifier.padding(bottom = 6.dp))
                }
                // Progress is visits divided by included, clamped to the range 0 to 1. With 3 of
                // 12 used the bar is 0.25 full. With 0 included the bar stays empty, so no
                // division by zero happens.
                LinearProgressIndicator(
                    progress = { if (plan.included > 0) (plan.visits.toFloat() / plan.included).coerceIn(0f, 1f) else 0f },
                    modifier = Modifier.fillMaxWidth().height(6.dp),
                    color = BrandColors.Muted,
                    trackColor = BrandColors.Mist,
                )
                Text("${plan.visits} of ${plan.included} routine visits used",
                    fontSize = 11.sp, color = CareMuted)
                TextButton(onClick = { send(AppIntent.Navigate(Destination.Work, true)) }) {
                    Text("Log a new issue on this lift  ↗")
                }
                HorizontalDivider(color = BrandColors.Line)
                Text("NEXT VISIT", fontSize = 9.sp, letterSpacing = 1.5.sp, color = CareMuted)
                // Both dates go through careDate, so a blank nextDue or expiry shows "To be
                // confirmed".
                Text(careDate(plan.nextDue), fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                Text("Coverage ends ${careDate(plan.expiry)}", fontSize = 12.sp, color = CareMuted)
                // The divider and the coverage heading appear only when the plan has coverage
                // text.
                if (plan.coverage.isNotBlank()) {
                    HorizontalDivider(color = BrandColors.Line)
                    Text("Your coverage", fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    Text(plan.coverage, fontSize = 12.sp, color = CareMuted,
                        lineHeight = 20.sp)
                }
            }
        }
    }
}

@Composable
internal fun CareStatus(status: String) {
    // The status is compared after lowercasing, so "Overdue" and "EXPIRED" also warn. Every other
    // status, including active, gets the neutral Mist chip. The label shown has only its first
    // letter capitalised.
    val warn = status.lowercase() in listOf("overdue", "expired", "cancelled")
    Surface(shape = RoundedCornerShape(30.dp),
        color = if (warn) Color(0xFFFFE9DC) else BrandColors.Mist) {
        Text(status.replaceFirstChar { it.uppercase() },
            Modifier.padding(horizontal = 11.dp, vertical = 6.dp), fontSize = 10.sp,
            color = if (warn) Color(0xFF994F32) else CareInk)
    }
}
