package com.dp.uberelevatorapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dp.uberelevatorapp.domain.AppIntent
import com.dp.uberelevatorapp.domain.AppState
import com.dp.uberelevatorapp.domain.Project
import com.dp.uberelevatorapp.ui.theme.BrandColors

private val Accent: Color = BrandColors.Primary

// ── components ──────────────────────────────────────────────────
@Composable
private fun LazyItemScope.ScanItem(onIntent: (AppIntent) -> Unit) {
    // A scanned result goes through the same ResolveQr intent as typed text, so both inputs share
    // one resolution path.
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) { ScanButton(onResult = { onIntent(AppIntent.ResolveQr(it)) }) }
}

@Composable
private fun LazyItemScope.QrFieldItem(
    state: MutableState<String>,
    onIntent: (AppIntent) -> Unit,
) {
    // The field writes straight into the caller's MutableState, so the typed text lives as long as
    // the caller keeps that state.
    Field(state.value, { state.value = it }, "QR link or code")
    // The Resolve button appears only for text that is not blank, so empty or whitespace-only
    // input is never dispatched. The value is sent untrimmed.
    if (state.value.isNotBlank()) {
        TextButton(onClick = { onIntent(AppIntent.ResolveQr(state.value)) }) { Text("Resolve") }
    }
}

@Composable
private fun LazyItemScope.ProjectItem(project: Project, onIntent: (AppIntent) -> Unit) {
    Text(project.name, fontWeight = FontWeight.SemiBold)
    // Each lift gets its own button. With no lifts, only the project name shows.
    for (lift in project.lifts) {
        TextButton(onClick = { onIntent(AppIntent.ComposeTicket(lift)) }) { Text("${lift.wing} / ${lift.code}") }
    }
}

@Composable
private fun LazyItemScope.SelectedLiftItem(state: AppState) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = BrandColors.Line,
    ) {
        Column(Modifier.padding(17.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(state.selectedLift.project, fontWeight = FontWeight.SemiBold)
            Text("${state.selectedLift.wing} · ${state.selectedLift.code}", color = Accent, fontSize = 12.sp)
        }
    }
}
