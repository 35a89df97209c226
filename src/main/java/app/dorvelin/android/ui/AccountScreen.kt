/*
 * Renders the account tab in Compose: AccountScreen reads Session.user on each composition and
 * shows either the sign-in form or the profile. SignIn collects a phone number and a six-digit
 * OTP, then runs submitSignIn through its local runSignIn. runSignIn reports its busy state upward
 * through onWorking, so the parent keeps the form composed while a sign-in is in flight. Profile
 * receives plain values rather than the user object and renders the landlord, plan and loan cards,
 * plus the delete and sign-out actions. Pull-to-refresh awaits refreshProfile and drops any
 * failure it throws.
 */
package app.dorvelin.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.dorvelin.android.data.Api
import app.dorvelin.android.data.FeatureApi
import app.dorvelin.android.data.Session

import kotlinx.coroutines.launch

/**
 * Account tab: sign in by phone number and OTP, or, once signed in, the
 * user's plan, loans and landlord entry.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AccountScreen(onDone: () -> Unit, onLoans: () -> Unit = {}, onLandlord: () -> Unit = {}) {
    // Read on each composition; the branch at the bottom is chosen from this value.
    val user = Session.user
    val scope = rememberCoroutineScope()
    // Drives the pull indicator. It is set true before refreshProfile and false after it, and
    // runCatching ensures a failed refresh still clears it.
    var refreshing by remember { mutableStateOf(false) }
    // Mirrors SignIn's working flag through onWorking. It keeps SignIn composed even after a
    // sign-in call has set a user, so the landlord check can still run and show its refusal.
    var signingIn by remember { mutableStateOf(false) }

    // Pulling the page down re-reads the signed-in user, so a plan bought elsewhere shows here.
    PullToRefreshBox(refreshing, { scope.launch { refreshing = true; runCatching { refreshProfile() }; refreshing = false } }) {
        // The padding is applied before the width cap, and wrapContentWidth frees the width that
        // fillMaxWidth fixed, so on wide screens the content inside the padding is limited to
        // 520dp, centred.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(20.dp)
                .wrapContentWidth()
                .widthIn(max = 520.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Wordmark()

            // The form stays while a sign-in runs, so a refused landlord sign-in keeps its message.
            if (user == null || signingIn) {
                // The trailing lambda is SignIn's onWorking. Once it reports false with a user
                // set, the next composition switches to Profile.
                SignIn(onDone) { signingIn = it }
            } else {
                Profile(user.name, user.phone, user.premium, user.isLandlord, onLoans, onLandlord)
            }
        }
    }
}

/**
 * Sign-in form with a Renter/Landlord tab, phone and OTP fields, an error line and a submit
 * button. All of its state lives in remember here, so it is lost when AccountScreen switches to
 * Profile.
 */
@Composable
private fun SignIn(onDone: () -> Unit, onWorking: (Boolean) -> Unit) {
    val scope = rememberCoroutineScope()
    var phone by remember { mutableStateOf("") }
    var otp by remember { mutableStateOf("") }
    var working by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Renter or landlord, picked by tab.
    var asLandlord by remember { mutableStateOf(false) }

    Text("Sign in", fontSize = 30.sp, fontWeight = FontWeight.ExtraBold)

    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Panel)
            .padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Each pair maps a value of asLandlord to its tab label. Clicking a tab also clears error,
        // so a landlord refusal does not linger after switching to Renter.
        listOf(false to "Renter", true to "Landlord").forEach { (value, label) ->
            val selected = asLandlord == value
            Text(
                label,
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (selected) Cyan.copy(alpha = 0.2f) else Color.Transparent)
                    .clickable { asLandlord = value; error = null }
                    .padding(vertical = 10.dp),
                color = if (selected) Cyan else Color.White.copy(alpha = 0.7f),
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                textAlign = TextAlign.Center,
            )
        }
    }
    Text(
        if (asLandlord)
            "Landlords use the same mobile number as on dorvelin.in. You will see your properties and how each listing's review is going."
        else
            "Use the same mobile number as on dorvelin.in. Premium members can view every photo.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )

    // Keeps only digits and '+', capped at 14 characters; pasting "+91 98765-43210" stores
    // "+919876543210" (13 characters). The "+91" prefix is only displayed and is never part of
    // phone.
    OutlinedTextField(
        value = phone,
        onValueChange = { phone = it.filter { c -> c.isDigit() || c == '+' }.take(14) },
        label = { Text("Mobile number") },
        prefix = { Text("+91") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
    // Keeps digits only, at most 6. NumberPassword brings up a numeric keyboard and masks the
    // entry.
    OutlinedTextField(
        value = otp,
        onValueChange = { otp = it.filter { c -> c.isDigit() }.take(6) },
        label = { Text("OTP") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
    error?.let { Text(it, color = Rose) }
    // Length checks only. A '+' counts toward the 10, so "+91987654" (9 characters) with a full
    // OTP still leaves the button disabled.
    val canSubmit = !working && phone.length >= 10 && otp.length == 6

    /**
     * Runs the sign-in call. Signing in as a landlord with a number that is not
     * a landlord logs out again and shows the reason instead.
     */
    fun runSignIn(landlord: Boolean = asLandlord, block: suspend () -> Unit) {
        // Guards against a second tap while the first call is running, since working is set only
        // below.
        if (working) return
        working = true
        // Reported before the coroutine starts, so the parent still shows this form when block
        // sets the session user.
        onWorking(true)
        error = null
        scope.launch {
            try {
                block()
                // landlord defaults to asLandlord as it was at tap time, so switching tabs
                // mid-call does not change which check runs.
                if (landlord) {
                    val u = Session.user
                    // Reads Session.user only after block has returned, so the check sees whatever
                    // user the sign-in call left.
                    if (u != null && u.isLandlord) onDone() else {
                        // The refusal message is set only after logout returns. If logout throws,
                        // the catch below shows that exception's message instead.
                        Api.logout()
                        error =
                            "This number is not registered as a landlord. List a property on dorvelin.in first, or sign in as a renter."
                    }
                } else {
                    onDone()
                }
            } catch (e: Exception) {
                // Covers failures from block and from logout alike, falling back to a fixed text
                // when the exception has no message.
                error = e.message ?: "Couldn't sign in"
            }
            // Reached after success and after any caught exception. This re-enables the button and
            // lets the parent show Profile if a user is now set.
            working = false
            onWorking(false)
        }
    }

    Button(
        onClick = { runSignIn { submitSignIn(phone, otp) } },
        enabled = canSubmit,
        modifier = Modifier.fillMaxWidth(),
        colors = ButtonDefaults.buttonColors(containerColor = Cyan, contentColor = Night),
    ) {
        // The spinner replaces the label while working, keeping the button in place.
        if (working) CircularProgressIndicator(
            Modifier.padding(2.dp), color = Night, strokeWidth = 2.dp,
        ) else Text("Sign in")
    }
}

/**
 * Account details for a signed-in user. The landlord card appears only when landlord is true. The
 * plan and loan cards change their wording on premium, and the delete and sign-out buttons are at
 * the bottom.
 */
@Composable
private fun Profile(
    name: String?,
    phone: String?,
    premium: Boolean,
    landlord: Boolean,
    onLoans: () -> Unit,
    onLandlord: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Holds only the failure text of the last delete attempt.
    var error by remember { mutableStateOf<String?>(null) }
    Text(name ?: "Your account", fontSize = 30.sp, fontWeight = FontWeight.ExtraBold)
    phone?.let {
        Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }

    if (landlord) {
        Column(
            Modifier
                .fillMaxWidth()
                .border(1.dp, GlassBorder, RoundedCornerShape(18.dp))
                .background(Panel, RoundedCornerShape(18.dp))
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("Landlord account", fontSize = 18.sp, fontWeight = FontWeight.ExtraBold, color = Cyan)
            Text(
                "See your properties and where each listing stands in review.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Button(
                onClick = onLandlord,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = Cyan, contentColor = Night),
            ) { Text("View my properties") }
        }
    }

    // The plan card's border turns Amber for premium. Amber is wrapped in SolidColor so that both
    // branches have the same Brush type as GlassBorder.
    Column(
        Modifier
            .fillMaxWidth()
            .border(1.dp, if (premium) SolidColor(Amber) else GlassBorder, RoundedCornerShape(18.dp))
            .background(Panel, RoundedCornerShape(18.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            if (premium) "Premium" else "Free plan",
            fontSize = 20.sp,
            fontWeight = FontWeight.ExtraBold,
            color = if (premium) Amber else Color.White,
        )
        Text(
            if (premium) "All listing photos are unlocked."
            else "Photos are for Premium members. You can upgrade on dorvelin.in, then pull this page to refresh. Buying isn't built into the app yet.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    Column(
        Modifier
            .fillMaxWidth()
            .border(1.dp, GlassBorder, RoundedCornerShape(18.dp))
            .background(Panel, RoundedCornerShape(18.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Rent & move-in loans", fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
        Text(
            if (premium) "Get one loan for your security deposit, with move-in charges and furnishing added if you like, then ask our team for partner lender options."
            else "Included with Premium: one loan for your deposit, move-in and furnishing, with lender options from our team.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The same onLoans runs for both plans; only the label differs.
        Button(
            onClick = onLoans,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = Cyan, contentColor = Night),
        ) { Text(if (premium) "Build my loan" else "Learn more") }
    }

    OutlinedButton(
        onClick = {
            scope.launch {
                // A successful delete yields null and clears any earlier message. A failure shows
                // its message, or a fixed text when it has none.
                error = runCatching { FeatureApi.deleteAccount() }
                    .exceptionOrNull()?.let { it.message ?: "Couldn't delete your account" }
            }
        },
        modifier = Modifier.fillMaxWidth(),
    ) { Text("Delete my account", color = Rose) }
    error?.let { Text(it, color = Rose) }
    // signOut runs in this composable's scope with no error handling here, so a failure is not
    // shown on screen.
    OutlinedButton(
        onClick = { scope.launch { signOut() } },
        modifier = Modifier.fillMaxWidth(),
    ) { Text("Sign out") }
}
