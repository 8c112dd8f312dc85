/*
 * Renders the sign-in form and reports a trimmed email and the raw password through onSignIn. The
 * caller decides what happens next and passes back an AuthState. The typed text lives in two
 * remembered states owned by this composable. AuthState only decides whether an error line shows
 * and whether the Sign in button or a spinner takes its place. The footer sits in a Box layered
 * over the form rather than inside the Column.
 */
package com.solribex.sped.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.ContentType
import androidx.compose.ui.semantics.contentType
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.solribex.sped.ui.AppFooter

/**
 * Email and password sign-in form. The fields carry autofill content types so the password
 * manager can fill them and offer to save them after a fresh sign-in.
 */
@Composable
fun LoginScreen(state: AuthState, onSignIn: (String, String) -> Unit) {
    // Typed values survive recomposition, so after an Error the form keeps what was entered.
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }

    Box(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
        ) {
            // The start run finds this form by the label texts "Email" and "Password". It also
            // treats the form as gone once "Email" is no longer on screen, so renaming these
            // labels changes that run's behaviour.
            Text("SpEd Scheduler", style = MaterialTheme.typography.headlineMedium)
            Text(
                "Sign in",
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.padding(bottom = 16.dp),
            )
            OutlinedTextField(
                value = email.value,
                onValueChange = { email.value = it },
                label = { Text("Email") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 12.dp)
                    .semantics { contentType = ContentType.Username },
            )
            OutlinedTextField(
                value = password.value,
                onValueChange = { password.value = it },
                label = { Text("Password") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 16.dp)
                    .semantics { contentType = ContentType.Password },
            )
            // Only an Error state shows its message here, beneath the fields, and the typed values
            // stay in place; every other state shows nothing in this spot.
            if (state is AuthState.Error) {
                Text(
                    state.message,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.padding(bottom = 12.dp),
                )
            }
            // The button is hidden while signing in, so a second tap cannot start another attempt.
            if (state is AuthState.SigningIn) {
                // The spinner is aligned inside the Column, so it is centred even though the
                // Column's other children start at the left edge.
                CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally))
            } else {
                // The email is trimmed before sending but the password is passed as typed, so
                // spaces in a password count. The button stays disabled until both fields hold
                // non-blank text, so a field of only spaces keeps it off.
                Button(
                    onClick = { onSignIn(email.value.trim(), password.value) },
                    enabled = email.value.isNotBlank() && password.value.isNotBlank(),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // The subtitle above also reads "Sign in", so a lookup by that text alone
                    // matches two nodes; the start run adds a click-action check to reach this
                    // button.
                    Text("Sign in")
                }
            }
        }
        // Overlays the bottom edge so the form stays centred.
        Box(modifier = Modifier.align(Alignment.BottomCenter)) {
            AppFooter()
        }
    }
}
