/*
 * Gathers a referral points balance with reward settings, referrals and ledger.
 */
package com.dp.uberelevatorapp.domain

data class ReferralWallet(
    val balance: Int,
    val reward: Int,
    val pointValue: Double,
    val maxPercent: Int,
    val referrals: List<ReferralLead>,
    val ledger: List<PointTransaction>,
)
