package com.dp.uberelevatorapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dp.uberelevatorapp.domain.AppIntent
import com.dp.uberelevatorapp.domain.AppState
import com.dp.uberelevatorapp.ui.theme.BrandColors

private val Muted = BrandColors.Muted

// Sign-in screen; toggles into visitor sign-up, which adds name and phone fields.
@Composable
private fun SignIn(state: AppState, send: (AppIntent) -> Unit) {
    var email by rememberSaveable { mutableStateOf("") }
    // Unlike the other fields, the password is held with remember, not rememberSaveable, so it is
    // not written to saved instance state and comes back empty after the activity is recreated.
    var password by remember { mutableStateOf("") }
    // The mode is saveable, so sign-up stays open across recreation along with name, phone and
    // email.
    var signUp by rememberSaveable { mutableStateOf(false) }
    var name by rememberSaveable { mutableStateOf("") }
    var phone by rememberSaveable { mutableStateOf("") }
    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState())
            .imePadding()
            .padding(28.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        Spacer(Modifier.height(50.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Brand()
        }
        Spacer(Modifier.height(28.dp))
        Box(
            Modifier
                .fillMaxWidth()
                .height(180.dp)
                .clip(RoundedCornerShape(28.dp))
                .background(BrandColors.Midnight),
        ) {
            // Decorative elevator columns.
            Row(
                Modifier.align(Alignment.BottomEnd).padding(20.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Bar heights grow by 23dp per index: 60, 83, 106, 129 and 152dp for indices 0 to
                // 4.
                repeat(5) { index ->
                    Column(
                        Modifier
                            .width(25.dp)
                            .height((60 + index * 23).dp)
                            .background(BrandColors.Muted, RoundedCornerShape(topStart = 4.dp, topEnd = 4.dp)),
                        verticalArrangement = Arrangement.SpaceEvenly,
                    ) {
                        // Each bar gets index + 2 windows, from 2 up to 6, spread evenly down its
                        // height.
                        repeat(index + 2) {
                            Box(Modifier.padding(horizontal = 7.dp).size(10.dp).background(BrandColors.OnDark, RoundedCornerShape(2.dp)))
                        }
                    }
                }
            }
            Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.Top) {
                Text(
                    "SERVICE,\nON EVERY LEVEL.",
                    color = Color.White,
                    fontSize = 21.sp,
                    lineHeight = 29.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(12.dp))
                Text("A better day starts\nwith a smoother ride.", color = BrandColors.OnDark, fontSize = 12.sp)
            }
        }
        Text(
            if (signUp) "Welcome to Elevaters" else "Good to see you.",
            fontSize = 29.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = (-1).sp,
        )
        Text(
            if (signUp) "Create a visitor account to request service using a lift QR." else "Sign in to manage your service journey.",
            color = Muted,
            fontSize = 13.sp,
        )
        // Name and phone keep their values while hidden, so switching modes and back shows what
        // was typed before. Sign-in sends only email and password.
        if (signUp) {
            Field(name, { name = it }, "Full name")
            Field(phone, { phone = it }, "Phone number")
        }
        Field(email, { email = it }, "Email address")
        OutlinedTextField(
            password,
            { password = it },
            Modifier.fillMaxWidth(),
            label = { Text(if (signUp) "Create password" else "Password") },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
        )
        // Shown in either mode whenever the state carries an error; nothing is drawn when it is
        // null.
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp) }
        Button(
            onClick = {
                if (signUp) send(AppIntent.SignUp(name, email, phone, password)) else send(AppIntent.SignIn(email, password))
            },
            Modifier.fillMaxWidth().height(54.dp),
            enabled = !state.loading && email.isNotBlank() && password.isNotBlank(),
            shape = RoundedCornerShape(12.dp),
        ) { Text(if (state.loading) "Please wait…" else if (signUp) "Create account" else "Sign in") }
        // Toggling the mode clears no fields and leaves any state.error on screen.
        TextButton({ signUp = !signUp }, Modifier.align(Alignment.CenterHorizontally)) {
            Text(if (signUp) "Have an account? Sign in" else "New visitor? Create an account", color = BrandColors.Midnight, fontWeight = FontWeight.Bold)
        }
        Text("Need access? Contact your service administrator.", color = Muted, fontSize = 11.sp)
    }
}
