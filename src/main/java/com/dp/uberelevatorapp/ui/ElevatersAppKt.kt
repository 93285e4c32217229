package com.dp.uberelevatorapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dp.uberelevatorapp.domain.AppIntent
import com.dp.uberelevatorapp.domain.AppState
import com.dp.uberelevatorapp.domain.Project
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning

private fun newEmailState(): MutableState<String> = mutableStateOf("")
private fun readEmail(state: MutableState<String>): String = state.value

private fun readPassword(state: MutableState<String>): String = state.value

private fun newRegisteringState(): MutableState<Boolean> = mutableStateOf(false)
private fun isRegistering(state: MutableState<Boolean>): Boolean = state.value
private fun setRegistering(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun newNameState(): MutableState<String> = mutableStateOf("")
private fun readName(state: MutableState<String>): String = state.value

private fun newPhoneState(): MutableState<String> = mutableStateOf("")
private fun readPhone(state: MutableState<String>): String = state.value

private val onNameChange: (MutableState<String>, String) -> Unit = { state, value -> setName(state, value) }
private val onPhoneChange: (MutableState<String>, String) -> Unit = { state, value -> setPhone(state, value) }
private val onEmailChange: (MutableState<String>, String) -> Unit = { state, value -> setEmail(state, value) }
private val onPasswordChange: (MutableState<String>, String) -> Unit = { state, value -> setPassword(state, value) }

@Composable
private fun SignInPasswordLabel(registering: MutableState<Boolean>) {
    // This label only announces the 12-character rule and does not check the length.
    Text(if (isRegistering(registering)) "Password (12+ characters)" else "Password")
}

private fun submitSignIn(
    send: (AppIntent) -> Unit,
    registering: MutableState<Boolean>,
    name: MutableState<String>,
    email: MutableState<String>,
    phone: MutableState<String>,
    password: MutableState<String>,
) {
    // The registering flag picks the intent. Login sends only email and password, so name and
    // phone are ignored.
    send(
        if (isRegistering(registering)) {
            AppIntent.RegisterGuest(readName(name), readEmail(email), readPhone(phone), readPassword(password))
        } else {
            AppIntent.Login(readEmail(email), readPassword(password))
        },
    )
}

@Composable
private fun RowScope.SignInSubmitLabel(state: AppState, registering: MutableState<Boolean>) {
    // Loading takes precedence, so the mode label is hidden while a request is pending.
    Text(
        if (state.loading) "Please wait…"
        else if (isRegistering(registering)) "Create visitor account"
        else "Sign in →"
    )
}

private fun toggleRegistering(registering: MutableState<Boolean>) {
    // Only the mode flips. The typed field values stay as they are in both modes.
    setRegistering(registering, !isRegistering(registering))
}

@Composable
private fun RowScope.SignInToggleLabel(registering: MutableState<Boolean>) {
    Text(
        if (isRegistering(registering)) "Already have an account? Sign in"
        else "Visiting a building? Create a guest account",
        fontSize = 12.sp,
    )
}

private val scanButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Scan Project QR")
}
private val alertConfirmLabel: @Composable RowScope.() -> Unit = { Text("OK") }
private val alertTitle: @Composable () -> Unit = { Text("Scanner unavailable") }
private val alertText: @Composable () -> Unit = { Text("Google Play services is required for the ML Kit code scanner. Make sure it's installed and up to date on your device.") }

/** Opens the Google code scanner and passes the scanned raw value to [onResult]; a failed scan shows a dialog. */
@Composable
fun ScanButton(onResult: (String) -> Unit) {
    val context = LocalContext.current
    val scanError = remember { mutableStateOf<String?>(null) }
    val scanShape = RoundedCornerShape(12.dp)
    val scanModifier = Modifier.height(50.dp)
    // Keyed on context and onResult so the click lambda is rebuilt when either changes, and never
    // calls an outdated callback.
    val scanAction: () -> Unit = remember(context, onResult) {
        {
            GmsBarcodeScanning.getClient(context)
                .startScan()
                .addOnSuccessListener { barcode -> barcode.rawValue?.let(onResult) }
                .addOnFailureListener { e -> setScanError(scanError, e.message) }
        }
    }
    OutlinedButton(
        onClick = scanAction,
        modifier = scanModifier,
        shape = scanShape,
        content = scanButtonLabel,
    )
    scanError.value?.let {
        AlertDialog(
            onDismissRequest = { setScanError(scanError, null) },
            confirmButton = { TextButton(onClick = { setScanError(scanError, null) }, content = alertConfirmLabel) },
            title = alertTitle,
            text = alertText,
        )
    }
}

@Composable
private fun ProjectsScreen(projects: List<Project>, send: (AppIntent) -> Unit) {
    // Holds the id of the expanded project, with null meaning none is expanded. It is saveable so
    // the choice survives activity recreation.
    val expanded = rememberSaveable { mutableStateOf<Long?>(null) }
    LazyColumn(
        contentPadding = PaddingValues(22.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
        content = remember(projects, send, expanded) { { scope: LazyListScope -> projectItems(projects, send, expanded, scope) } },
    )
}

private fun readProjectId(state: MutableState<Long?>): Long? = state.value
