package com.dp.uberelevatorapp.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dp.uberelevatorapp.R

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

@Composable
private fun LazyItemScope.HowItWorksSection() {
    ServiceHeading("How it works")
    Spacer(Modifier.height(15.dp))
    Row(Modifier, Arrangement.spacedBy(13.dp), Alignment.Top) {
        listOf("Share building details", "Office verifies", "Earn points").forEachIndexed { index, label ->
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start
            ) {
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

@Composable
private fun StepNumberBadge(step: Int) {
    // A fixed 44dp size keeps every badge the same whatever digit it shows.
    Box(Modifier.size(44.dp), contentAlignment = Alignment.Center) {
        // index is zero-based, so the three steps show 1, 2 and 3.
        Text((step + 1).toString(), fontSize = 19.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun LazyItemScope.FirstReferralEmptyState() {
    ServiceEmpty(
        "Your first referral starts here",
        "Once you submit a contact, follow its review status here.",
        ServiceSymbol.Gift
    )
}

@Composable
private fun LazyItemScope.NoPointsActivityEmptyState() {
    ServiceEmpty(
        "No points activity yet",
        "Points earned and redeemed will appear here.",
        ServiceSymbol.Gift
    )
}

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
