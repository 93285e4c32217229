/*
 * Checks the app's plain domain rules with no Android, activity or server involved. The rules
 * covered are when a promotion is current, where it shows and where its button leads, how a
 * booking quote turns redeemed points into a charge, how an account refresh keeps or resets screen
 * state, which recovery hint a saved action gets, and how money is formatted. Each test builds
 * values directly and calls one method on them, so the tests share no state and can run in any
 * order.
 */
package com.dp.uberelevatorapp

import com.dp.uberelevatorapp.domain.AppState
import com.dp.uberelevatorapp.domain.BookingQuote
import com.dp.uberelevatorapp.domain.Destination
import com.dp.uberelevatorapp.domain.Lift
import com.dp.uberelevatorapp.domain.PendingAction
import com.dp.uberelevatorapp.domain.Project
import com.dp.uberelevatorapp.domain.Promotion
import com.dp.uberelevatorapp.domain.Session
import com.dp.uberelevatorapp.domain.refreshedAccount
import com.dp.uberelevatorapp.ui.money
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules under the customer and profile jobs: promotions, booking price, account refresh, saved actions. */
class CustomerRulesTest {
    /**
     * Fixes the promotion id at 7, so keys read "7:<revision>". Only the fields the tests vary are
     * parameters; title, body, kind and button text stay fixed.
     */
    private fun promotion(placement: String = "both", destination: String = "plans", endsAt: String = "", revision: String = "1") =
        Promotion(7, "Title", "Body", false, placement, "banner", "Go", destination, revision, endsAt)

    @Test
    fun promotionIsCurrentOnlyStrictlyBeforeAReadableEnd() {
        // The end is compared strictly. An empty end never expires, and one second after now is
        // still current. An end equal to now is already over, a past end is over, and an end that
        // cannot be parsed counts as over rather than open-ended.
        val now = Instant.parse("2025-03-01T10:00:00Z")
        assertTrue(promotion(endsAt = "").isCurrent(now))
        assertTrue(promotion(endsAt = "2025-03-01T10:00:01Z").isCurrent(now))
        assertFalse(promotion(endsAt = "2025-03-01T10:00:00Z").isCurrent(now))
        assertFalse(promotion(endsAt = "2025-02-28T10:00:00Z").isCurrent(now))
        assertFalse(promotion(endsAt = "next week").isCurrent(now))
    }

    @Test
    fun promotionAppearsOnlyWhereItsPlacementSays() {
        // Lists the destinations a placement string appears on, in Destination.entries order. That
        // is why "both" yields Home then Plans, and an unknown placement yields nothing.
        val shown = { placement: String -> Destination.entries.filter { promotion(placement).appearsOn(it) } }
        assertEquals(listOf(Destination.Home), shown("home"))
        assertEquals(listOf(Destination.Plans), shown("plans"))
        assertEquals(listOf(Destination.Home, Destination.Plans), shown("both"))
        assertEquals(emptyList<Destination>(), shown("everywhere"))
        // A new revision is a new key, so a dismissed offer shows again once it is revised.
        assertEquals("7:1", promotion().key)
        // The key is "<id>:<revision>", so raising the revision from 1 to 2 changes "7:1" to
        // "7:2".
        assertEquals("7:2", promotion(revision = "2").key)
    }

    @Test
    fun promotionTargetSendsOnlyCustomersToProjectsAndPlans() {
        // Only the exact lowercase role "customer" is sent to Projects or Plans. Every other role,
        // including "Customer" with a capital letter, lands on Account. Inbox is open even to a
        // guest, and an unrecognised destination such as "referrals" falls back to Account even
        // for a customer.
        assertEquals(Destination.Projects, promotion(destination = "projects").target("customer"))
        assertEquals(Destination.Plans, promotion(destination = "plans").target("customer"))
        for (role in listOf("guest", "employee", "admin", "Customer")) {
            assertEquals(Destination.Account, promotion(destination = "projects").target(role))
            assertEquals(Destination.Account, promotion(destination = "plans").target(role))
        }
        assertEquals(Destination.Inbox, promotion(destination = "inbox").target("guest"))
        assertEquals(Destination.Account, promotion(destination = "referrals").target("customer"))
    }

    @Test
    fun bookingAmountTakesOffThePointsAndRoundsToCentsHalfEven() {
        // Traces: 750 − 100 × 1.0 = 650, 500 − 100 × 0.5 = 450, and 100 − 3 × 0.1 = 99.7. Rounding
        // to cents goes half-even: 10.125 becomes 10.12 because 2 is even, and 10.375 becomes
        // 10.38 because 8 is even.
        assertEquals(650.0, BookingQuote(750.0, 1.0, 150, 650).amount(100), 0.0)
        assertEquals(450.0, BookingQuote(500.0, 0.5, 100, 100).amount(100), 0.0)
        assertEquals(750.0, BookingQuote(750.0, 1.0, 150, 650).amount(0), 0.0)
        assertEquals(99.7, BookingQuote(100.0, 0.1, 10, 10).amount(3), 0.0)
        assertEquals(10.12, BookingQuote(10.125, 1.0, 0, 0).amount(0), 0.0)
        assertEquals(10.38, BookingQuote(10.375, 1.0, 0, 0).amount(0), 0.0)
    }

    @Test
    fun refreshedAccountKeepsTheScreenOnlyForTheSameUserAndRole() {
        val asha = Session(3, "Asha Rao", "customer")
        // Every field a refresh might reset is given a non-default value here, so the comparisons
        // below show exactly which fields survive.
        val before = AppState(
            session = asha, loading = true, destination = Destination.Plans,
            projects = listOf(Project(11, "Lakeview Residency", "", listOf(Lift(31, "LV-A1", "Lakeview Residency")))),
            pending = listOf(PendingAction(1, "Create ticket: x", null, "tickets")),
            supportPhone = "+91 20 4000 0000", terms = "terms", minimumVersion = 3, dismissedOffers = setOf("82:1"),
        )
        val renamed = asha.copy(name = "Asha R. Rao")
        // With the same id and role and only the name changed, the refresh replaces the session
        // and leaves everything else untouched.
        assertEquals(before.copy(session = renamed), before.refreshedAccount(renamed))
        // A changed role, or a different user id, rebuilds the state from defaults. Only loading,
        // the pending queue, the support phone, the terms and the minimum version carry over;
        // destination, projects and dismissed offers reset.
        for (other in listOf(asha.copy(role = "guest"), Session(5, "Neha Joshi", "customer"))) {
            val after = before.refreshedAccount(other)
            assertEquals(AppState(session = other, loading = true, pending = before.pending, supportPhone = "+91 20 4000 0000",
                terms = "terms", minimumVersion = 3), after)
        }
    }

    @Test
    fun savedActionHintFollowsWhatTheActionChanges() {
        // Label and error are held fixed, so the hint can depend only on the request path.
        fun hint(path: String) = PendingAction(1, "label", "Rejected", path).recoveryHint
        assertTrue(hint("tickets").startsWith("Your service request is saved."))
        assertEquals("Open and refresh the ticket before retrying a status change.", hint("tickets/5/status"))
        assertTrue(hint("tickets/5/media").startsWith("Your attachment is saved."))
        val generic = "Your action is saved. Check the error above before retrying."
        assertEquals(listOf(generic, generic, generic), listOf(hint("tickets/5/comments"), hint("notifications/9/read"), hint("")))
    }

    @Test
    fun moneyFallsBackToTheCodeWhenTheCurrencyIsUnknown() {
        // A currency code that is not recognised is written out as a text prefix in front of the
        // grouped, two-decimal amount. INR, which is recognised, gets its symbol instead.
        assertEquals("rupees 1,234.50", money(1234.5, "rupees"))
        assertTrue(money(3500.0, "INR").startsWith("₹"))
    }
}
