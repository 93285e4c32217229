package com.dp.uberelevatorapp.domain

/**
 * App-wide UI state and shared flags.
 */
data class AppState(
    // ---- Admin portal ----
    val adminModules: List<AdminModule> = emptyList(),
    val adminPath: String? = null,
    val adminHistory: List<String> = emptyList(),
    val adminRevision: Int = 0,

    val session: Session? = null,
    val loading: Boolean = false,
    val destination: Destination = Destination.Home,

    val tickets: List<Ticket> = emptyList(),
    val projects: List<Project> = emptyList(),
    val plans: List<Plan> = emptyList(),
    val invoices: List<Invoice> = emptyList(),
    val notices: List<Notice> = emptyList(),
    val selectedTicket: Ticket? = null,
    val selectedLift: Lift? = null,
    val composing: Boolean = false,

    val pending: List<PendingAction> = emptyList(),
    val offline: Boolean = false,
    val message: String? = null,
    val error: String? = null,

    val editingProfile: Boolean = false,
    val profileSaving: Boolean = false,
    val profileError: String? = null,

    val supportPhone: String = "",
    val emergencyWhatsapp: String = "",
    val whatsappRoles: Set<String> = emptySet(),
    val referralWallet: ReferralWallet? = null,
    val bookingQuote: BookingQuote? = null,
    val promotions: List<Promotion> = emptyList(),
    val dismissedOffers: Set<String> = emptySet(),
    val workServices: Boolean = false,
    val packageServices: List<PackageService> = emptyList(),
    val unreadNotifications: Int = 0,
    val inboxReturn: Destination = Destination.Home,
    val minimumVersion: Int = 1,
    val terms: String = "",
    val privacy: String = "",
    val socketStatus: String = "Connecting",
)
