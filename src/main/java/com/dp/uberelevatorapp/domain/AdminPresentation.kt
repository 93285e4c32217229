/*
 * Turns admin module keys and form field keys into display text: module titles and descriptions,
 * form section names, field labels, ticket and subscription status choices, rupee amounts and
 * which stock-movement fields to show. It also builds and pages date windows as ISO date strings.
 * Every function works only from its arguments and the fixed modules map, so no call order is
 * needed. Module keys such as "stock-movements" act as the shared vocabulary passed to module,
 * group and statusOptions.
 */
package com.dp.uberelevatorapp.domain

import java.text.NumberFormat
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.Locale

object AdminPresentation {
    /**
     * The group value is a category name that several modules share, for example "Maintenance" or
     * "Finance".
     */
    data class Module(val title: String, val description: String, val group: String)

    /**
     * A linked map keeps insertion order, so iterating modules yields them in exactly the order
     * listed here rather than hash order.
     */
    val modules = linkedMapOf(
        "overview" to Module("Overview", "Your operation at a glance.", "Operations"),
        "projects" to Module("Projects", "Buildings, wings and lifts in one place.", "Assets"),
        "wings" to Module("Wings", "Organise the wings within your project.", "Assets"),
        "lifts" to Module("Lifts", "Equipment, service instructions and QR access.", "Assets"),
        "customers" to Module("Customers", "Customer accounts and billing details.", "People"),
        "employees" to Module("Employees", "Your technicians and service team.", "People"),
        "guests" to Module("Guests", "Review visitors and convert them to customers.", "People"),
        "tickets" to Module("Tickets", "Assign, follow up and review service work.", "Maintenance"),
        "subscription-plans" to Module("AMC plans", "Coverage, pricing and included services.", "Maintenance"),
        "subscriptions" to Module("Subscriptions", "The right care for every lift.", "Maintenance"),
        "package-services" to Module("Package services", "Included, completed and remaining visits.", "Maintenance"),
        "calendar" to Module("Calendar", "Your scheduled visits, organised by date.", "Maintenance"),
        "renewals" to Module("Renewals", "Upcoming expiries and renewal reminders.", "Maintenance"),
        "invoices" to Module("Invoices", "Track billed, paid and outstanding amounts.", "Finance"),
        "payments" to Module("Payments", "A record of payments received.", "Finance"),
        "products" to Module("Products", "Parts, stock levels and reorder limits.", "Inventory"),
        "stock-movements" to Module("Stock movements", "Every part received, issued and used.", "Inventory"),
        "referrals" to Module("Referrals", "Review leads and award referral points.", "People"),
        "point-entries" to Module("Points ledger", "Referral credits and ticket redemptions.", "Finance"),
        "website-enquiries" to Module("Website enquiries", "New enquiries and your follow-up notes.", "People"),
        "promotions" to Module("Banners & offers", "App campaigns, placement and audiences.", "Communication"),
        "email-templates" to Module("Email templates", "Create, preview and test branded emails.", "Communication"),
        "notification-deliveries" to Module("Notification deliveries", "Review delivery status across channels.", "Communication"),
        "inbox" to Module("Admin inbox", "Who changed what, and when.", "Communication"),
        "broadcast" to Module("Broadcast", "One announcement. The right audience.", "Communication"),
        "device-tokens" to Module("Devices", "Review and revoke signed-in devices.", "System"),
        "roles" to Module("Roles & permissions", "Manage access to your operation.", "System"),
        "reports" to Module("Reports", "Service, revenue and renewal performance.", "Operations"),
        "settings" to Module("Settings", "Company, service rules and integrations.", "System")
    )

    /**
     * For an unknown key, this builds a title by turning hyphens into spaces and capitalising only
     * the first letter, so "audit-logs" becomes "Audit logs", with an empty description and the
     * group "Admin".
     */
    fun module(key: String) = modules[key] ?: Module(key.replace('-', ' ').replaceFirstChar { it.uppercase() }, "", "Admin")

    // Nested "user." fields are grouped the same way in every module except settings.
    fun group(module: String, key: String) = if (module != "settings" && key.startsWith("user.")) when (key) {
        "user.status", "user.password" -> "Account access"
        else -> "Personal details"
    } else when (module) {
        "settings" -> when {
            // Checks run top to bottom and the first match wins. "whatsapp_phone" is an exact
            // match that lands in Company, while any "emergency_" key goes to the next branch, and
            // any unmatched settings key falls through to "Service rules".
            key.startsWith("company_") || key.startsWith("support_") || key in setOf("timezone", "whatsapp_phone") -> "Company"
            key.startsWith("emergency_") -> "Emergency WhatsApp"
            key.startsWith("referral_") -> "Referral rewards"
            key.startsWith("channels_") -> "Notification channels"
            // A key such as "smtp_host" matches only on its prefix, so every new "smtp_" setting
            // joins this section automatically.
            key.startsWith("smtp_") -> "Email · SMTP"
            key.startsWith("firebase_") -> "Push notifications"
            key.startsWith("payment_") -> "Payment integration"
            key.startsWith("sms_") -> "SMS integration"
            // Only these exact keys count as legal text, so "terms_url", for example, would fall
            // to "Service rules".
            key in setOf("terms", "privacy") -> "Legal"
            key == "min_app_version" -> "App access"
            else -> "Service rules"
        }
        "employees" -> "Employee details"
        "projects" -> when (key) {
            "contact_person", "contact_phone" -> "Site contact"
            "latitude", "longitude" -> "Location"
            "users" -> "Project access"
            else -> "Property details"
        }
        "lifts" -> when (key) {
            "project_id", "wing_id" -> "Property"
            "remark", "show_remark_to_technician" -> "Technician instructions"
            else -> "Lift specifications"
        }
        "customers" -> "Address & billing"
        "roles" -> "Allowed permissions"
        "products" -> when (key) {
            "active", "reorder_level", "unit_cost" -> "Stock rules"
            "supplier", "location" -> "Storage & supply"
            else -> "Product information"
        }
        "email-templates" -> when (key) {
            "subject", "heading", "body", "footer" -> "Email content"
            else -> "Template settings"
        }
        "broadcast" -> when (key) {
            "user_ids", "role" -> "Audience"
            "channels", "email_template_id" -> "Delivery channels"
            else -> "Message"
        }
        "tickets" -> when (key) {
            "scheduled_at", "employee_id" -> "Assignment"
            "status", "note" -> "Service update"
            "technician_remark", "show_remark_to_technician" -> "Technician instructions"
            else -> "Ticket information"
        }
        "stock-movements" -> when (key) {
            "ticket_id", "employee_id", "source_id" -> "Allocation"
            "reference", "note" -> "Audit details"
            else -> "Stock movement"
        }
        "promotions" -> when (key) {
            "placement", "destination", "button_label", "audience" -> "Audience & destination"
            "starts_at", "ends_at", "sort_order", "is_active" -> "Schedule & visibility"
            else -> "Campaign content"
        }
        "subscription-plans" -> when (key) {
            "coverage_notes" -> "Coverage"
            "is_public", "is_featured", "website_order" -> "Website visibility"
            "additional_services" -> "Included services"
            else -> "Plan & pricing"
        }
        "invoices" -> when (key) {
            "amount", "mode" -> "Payment details"
            "due_date" -> "Payment details"
            else -> "Invoice information"
        }
        "website-enquiries" -> "Follow-up"
        "subscriptions", "renewals" -> when (key) {
            "start_date", "end_date", "next_due_date" -> "Coverage dates"
            else -> "Subscription"
        }
        else -> "Details"
    }

    /**
     * These overrides apply whatever the module, because only the key is checked. Any other key
     * keeps its fallback, minus a trailing " (leave blank to keep)", so "Password (leave blank to
     * keep)" becomes "Password".
     */
    fun label(key: String, fallback: String) = when (key) {
        "included" -> "Included quantity"
        "plan_id", "subscription_plan_id" -> "AMC plan"
        "users" -> "Additional project users"
        "user.password" -> "Password"
        "user_ids" -> "Limit to selected users"
        "role" -> "Audience role"
        "show_remark_to_technician" -> "Show note to technician"
        else -> fallback.removeSuffix(" (leave blank to keep)")
    }

    // 0 = one week, 1 = one month, anything else = three months.
    fun dateRange(today: LocalDate, span: Int): Pair<String, String> {
        // The end date is inclusive. Span 0 gives today plus six days, seven days in all. Span 1
        // runs from the 10th to the 9th of next month.
        val end = when (span) {
            0 -> today.plusDays(6)
            1 -> today.plusMonths(1).minusDays(1)
            else -> today.plusMonths(3).minusDays(1)
        }
        // LocalDate.toString yields yyyy-MM-dd, which is the form shiftRange parses back.
        return today.toString() to end.toString()
    }

    fun shiftRange(from: String, to: String, direction: Int): Pair<String, String> {
        // LocalDate.parse throws if either string is not an ISO yyyy-MM-dd date.
        val oldFrom = LocalDate.parse(from)
        val oldTo = LocalDate.parse(to)
        // This detects a whole-month window like those dateRange builds, trying one month before
        // two and three. From the 10th to the 9th three months later gives months = 3.
        val months = (1..3).firstOrNull { oldFrom.plusMonths(it.toLong()).minusDays(1) == oldTo }
        if (months != null) {
            // The direction multiplies the step, so 1 moves forward and -1 moves back by the same
            // number of months. The end is worked out again from the new start, so the window
            // stays start plus months minus one day and does not drift with month lengths.
            val nextStart = oldFrom.plusMonths(months.toLong() * direction)
            return nextStart.toString() to nextStart.plusMonths(months.toLong()).minusDays(1).toString()
        }
        // Otherwise the window moves by its inclusive length in days. A week from dateRange is six
        // days apart, so days = 7 and the window moves seven days.
        val days = ChronoUnit.DAYS.between(oldFrom, oldTo) + 1
        // The coercion keeps the step at least one day even when to comes before from, where days
        // would be zero or negative.
        val offset = days.coerceAtLeast(1) * direction
        return oldFrom.plusDays(offset).toString() to oldTo.plusDays(offset).toString()
    }

    /**
     * Commas are stripped first, so "12,500" parses as 12500.0 and is formatted with the en-IN
     * currency instance. Text that does not parse as a number is returned unchanged.
     */
    fun money(raw: String): String = raw.replace(",", "").toDoubleOrNull()?.let {
        NumberFormat.getCurrencyInstance(Locale.forLanguageTag("en-IN")).format(it)
    } ?: raw

    /**
     * Tickets and calendar share one title-case workflow list, while subscriptions and referrals
     * use lowercase values. Every other module gets an empty list.
     */
    fun statusOptions(module: String): List<String> = when (module) {
        "tickets", "calendar" -> listOf("Created", "Assigned", "In Process", "Hold", "Work Done", "Reopened", "Closed")
        "subscriptions" -> listOf("active", "expired", "cancelled")
        "referrals" -> listOf("pending", "approved", "rejected")
        else -> emptyList()
    }

    /**
     * When stock is false, every field is visible. Otherwise some fields depend on the movement
     * type: for "return", only source_id shows among the four, and unit_cost, employee_id and
     * ticket_id are hidden. Keys not listed here always show.
     */
    fun fieldVisible(key: String, stock: Boolean, type: String): Boolean = if (!stock) true else when (key) {
        "unit_cost" -> type == "receipt"
        "employee_id" -> type == "issue"
        "ticket_id" -> type == "use"
        "source_id" -> type in setOf("use", "return")
        else -> true
    }
}
