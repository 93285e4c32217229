/*
 * Checks the ticket rule objects directly on fixed strings, with no server or Android code
 * involved. Each test calls one rule for every role and status pair and asserts on the exact
 * result. The rules covered are the workflow moves, what customers and guests may see, outbox
 * blocking, and package care job labels and order. Renaming a status or role string breaks these
 * checks first.
 */
package com.dp.uberelevatorapp

import com.dp.uberelevatorapp.domain.OutboxOrder
import com.dp.uberelevatorapp.domain.PendingAction
import com.dp.uberelevatorapp.domain.ServiceJob
import com.dp.uberelevatorapp.domain.TicketVisibility
import com.dp.uberelevatorapp.domain.Workflow
import com.dp.uberelevatorapp.ui.PackageCareJobsByIdDescending
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the ticket jobs rest on: status moves, what each role sees, outbox order and hints, package care jobs, quotes. */
class TicketRulesTest {
    /**
     * The tests sweep this list, so statuses with no moves or no visibility are checked too, not
     * only the ones that have a rule.
     */
    private val statuses = listOf("Created", "Assigned", "In Process", "Hold", "Work Done", "Reopened", "Closed")

    @Test
    fun workflowGivesEachRoleItsStatusMovesAndNotesWhereNeeded() {
        // Keeps only the statuses from which an employee has a move, so the map equality also
        // proves that Created, Work Done, Reopened and Closed give none.
        val moves = statuses.associateWith { Workflow.actions("employee", it) }.filterValues { it.isNotEmpty() }
        assertEquals(mapOf("Assigned" to listOf("In Process"), "Hold" to listOf("In Process"), "In Process" to listOf("Hold", "Work Done")), moves)
        // A customer's only move is reopening a Closed ticket; the loop below checks that every
        // other customer status, and every admin or guest status, gives an empty list.
        assertEquals(listOf("Reopened"), Workflow.actions("customer", "Closed"))
        for (status in statuses) {
            if (status != "Closed") assertEquals(emptyList<String>(), Workflow.actions("customer", status))
            assertEquals(emptyList<String>(), Workflow.actions("admin", status))
            assertEquals(emptyList<String>(), Workflow.actions("guest", status))
        }
        // requiresNote holds for exactly these three statuses and for no other status in the list.
        assertEquals(listOf("Hold", "Work Done", "Reopened"), statuses.filter(Workflow::requiresNote))
    }

    @Test
    fun ticketVisibilityLimitsPhotosAndHistoryForCustomersAndGuests() {
        // Staff see before, after and issue photos and every history entry, but voice counts as a
        // photo type for no role.
        for (staff in listOf("admin", "employee")) {
            assertTrue(listOf("before", "after", "issue").all { TicketVisibility.photo(staff, it) })
            assertFalse(TicketVisibility.photo(staff, "voice"))
            assertTrue(statuses.all { TicketVisibility.activity(staff, it) })
        }
        for (client in listOf("customer", "guest")) {
            // Customers and guests also lose issue photos, and they see history entries only for
            // In Process, Hold and Work Done.
            assertEquals(listOf("before", "after"), listOf("before", "after", "issue", "voice").filter { TicketVisibility.photo(client, it) })
            assertEquals(listOf("In Process", "Hold", "Work Done"), statuses.filter { TicketVisibility.activity(client, it) })
        }
    }

    @Test
    fun outboxHoldsNewerActionsOnTheSameTicketOnly() {
        // One older action, id 5, is queued on ticket 12; isBlocked must hold back only later ids
        // whose path names that same ticket.
        val older = listOf(PendingAction(5, "Set EL-00012 to Hold", "Rejected", "tickets/12/status"))
        // Id 6 on tickets/12/media, and on tickets/12 itself, comes after 5 on ticket 12, so both
        // must wait.
        assertTrue(OutboxOrder.isBlocked(6, "tickets/12/media", older))
        assertTrue(OutboxOrder.isBlocked(6, "tickets/12", older))
        // Id 4 is older and id 5 is the same action, so neither waits on it.
        assertFalse(OutboxOrder.isBlocked(4, "tickets/12/comments", older))
        assertFalse(OutboxOrder.isBlocked(5, "tickets/12/status", older))
        // Ticket ids match whole, so 120 and 1 do not match 12; a bare tickets path or a
        // notifications path names no ticket.
        assertFalse(OutboxOrder.isBlocked(6, "tickets/120/comments", older))
        assertFalse(OutboxOrder.isBlocked(6, "tickets/1/comments", older))
        assertFalse(OutboxOrder.isBlocked(6, "tickets", older))
        assertFalse(OutboxOrder.isBlocked(6, "notifications/12/read", older))
        // A queued create at plain tickets names no ticket, so it blocks nothing.
        assertFalse(OutboxOrder.isBlocked(6, "tickets/12/media", listOf(PendingAction(5, "Create ticket: x", null, "tickets"))))
    }

    @Test
    fun packageCareJobsAreLabelledAndNewestFirst() {
        // Only the status and the completed flag vary, since the label is derived from those two
        // alone.
        fun job(id: Long, status: String, completed: Boolean = false) = ServiceJob(id, "EL-$id", status, "", completed)
        // Closed reads Cancelled without completion and Completed with it, Work Done with
        // completion reads Awaiting approval, and Assigned passes through unchanged.
        assertEquals("Cancelled", job(1, "Closed").label)
        assertEquals("Completed", job(1, "Closed", true).label)
        assertEquals("Awaiting approval", job(1, "Work Done", true).label)
        assertEquals("Assigned", job(1, "Assigned").label)
        // The comparator orders by id alone, so the ids 3, 9, 5 come out as 9, 5, 3 whatever their
        // statuses.
        assertEquals(listOf(9L, 5L, 3L), listOf(job(3, "Closed"), job(9, "Created"), job(5, "Hold")).sortedWith(PackageCareJobsByIdDescending()).map { it.id })
    }
}
