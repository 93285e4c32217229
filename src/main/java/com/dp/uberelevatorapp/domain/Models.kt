package com.dp.uberelevatorapp.domain

fun AppState.refreshedAccount(profile: Session): AppState {
    // Same role and user means the same account, so only the session is swapped and all other
    // state is kept.
    if (session?.role == profile.role && session.userId == profile.userId) return copy(session = profile)
    // Different account: start from a fresh state, keeping only app-wide settings and pending actions
    return AppState(
        session = profile,
        loading = loading,
        pending = pending,
        supportPhone = supportPhone,
        emergencyWhatsapp = emergencyWhatsapp,
        whatsappRoles = whatsappRoles,
        minimumVersion = minimumVersion,
        terms = terms,
        privacy = privacy,
    )
}
