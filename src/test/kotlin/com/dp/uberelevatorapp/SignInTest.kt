/*
 * Signs in through the real MainActivity screen against a local CrmServer. The test checks that
 * the sign-in button stays disabled until email and password are typed, and that a successful
 * sign-in shows the greeting. crm wraps the compose rule, so the server and base URL are set
 * before createAndroidComposeRule launches the activity.
 */
package com.dp.uberelevatorapp

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SignInTest {
    private val crm = CrmServerRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(crm).around(compose)

    @Test
    fun signsInFromMainActivityAndShowsTheWorkspace() {
        // Allows ten seconds for the splash to give way to the sign-in form.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Sign in →").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Sign in →").assertIsNotEnabled()
        compose.onNodeWithText("Email address").performTextInput("customer@crm.test")
        compose.onNodeWithText("Password").performTextInput(PASSWORD)
        compose.onNodeWithText("Sign in →").assertIsEnabled().performScrollTo().performClick()
        // The longer wait covers the sign-in over the network and the first loads.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Hello, Asha", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }
}
