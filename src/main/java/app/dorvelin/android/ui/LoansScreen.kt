/*
 * Builds the loans screen: a sign-in or Premium gate, then a form that prices one loan around a
 * chosen home's security deposit, then a panel that sends that loan as one request. LoansScreen
 * picks the gate or the form from Session.user. Package holds the amount, rate and tenure fields
 * as remembered strings and parses them on every recomposition. It derives the package, any error
 * text and the quote, and passes the parsed values and an enabled flag to RequestPanel.
 * RequestPanel keeps its own city, note, consent, busy, error and done state, and sends through
 * submitLoanRequest in a coroutine.
 */
package app.dorvelin.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dorvelin.android.R
import app.dorvelin.android.data.Api
import app.dorvelin.android.data.DEFAULT_LOAN_RATE
import app.dorvelin.android.data.DEFAULT_LOAN_TENURE
import app.dorvelin.android.data.Listing
import app.dorvelin.android.data.LoanLimits
import app.dorvelin.android.data.OTHER_LABEL_MAX
import app.dorvelin.android.data.Session
import app.dorvelin.android.data.loanPackage
import app.dorvelin.android.data.loanQuote
import app.dorvelin.android.data.packageError
import app.dorvelin.android.data.parseAddOn
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/** Rent & move-in loans.
 *
 * ONE loan around a home's security deposit, with optional move-in,
 * furnishing and other amounts. Amounts are never requested alone.
 * DorveLin builds the package and introduces a lender; it never lends and
 * never approves. Premium-only. */
@Composable
fun LoansScreen(homes: List<Listing>, initial: Listing?, onBack: () -> Unit, onSignIn: () -> Unit) {
    // The user is read once per composition, and the gates below choose what to show from it: no
    // user, a user without premium, or the full form.
    val me = Session.user
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(ImageVector.vectorResource(R.drawable.ic_pr_arrow), null, Modifier.size(20.dp))
            }
            Text("Rent & move-in loans", fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
        }

        // return@Column ends only the Column's content lambda, so the header row above is still
        // shown above the gate card.
        if (me == null) {
            Gate("Sign in to build a loan for your security deposit and move-in costs. This is part of your Premium pass.",
                "Sign in", onSignIn)
            return@Column
        }
        // Signed-in users without premium get a gate whose button opens the premium page in the
        // browser through the platform URI handler.
        if (!me.premium) {
            val uriHandler = LocalUriHandler.current
            // Keying remember on uriHandler reuses the same lambda across recompositions and
            // rebuilds it only when the handler changes.
            val openPremium = remember(uriHandler) { { uriHandler.openUri("https://lettings.example/premium") } }
            Gate(
                "Get one loan for your security deposit, with move-in charges and furnishing added if you want them, then ask our team for partner lender options. " +
                    "This is part of Premium, which you can get on lettings.example. Buying isn't built into the app yet.",
                "See Premium", openPremium,
            )
            return@Column
        }
        // Only signed-in premium users reach the loan form.
        Package(homes, initial)
    }
}

/**
 * Shows an explanation and one action button inside the shared card style; both gates above use
 * it.
 */
@Composable
private fun Gate(text: String, action: String, onAction: () -> Unit) {
    LoanCard {
        Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Button(onAction, colors = ButtonDefaults.buttonColors(containerColor = cyan, contentColor = night),
            content = { Text(action) })
    }
}

/**
 * Draws the rounded, bordered panel that every section of the screen is wrapped in, stacking its
 * content with 10 dp gaps.
 */
@Composable
private fun LoanCard(content: @Composable () -> Unit) {
    Column(Modifier.fillMaxWidth().border(1.dp, glassBorder, RoundedCornerShape(18.dp))
        .background(panel, RoundedCornerShape(18.dp)).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start, content = { content() })
}

/** Keeps only plain whole-rupee digits, at most 7 of them. */
private fun digits(s: String) = s.filter { it.isDigit() }.take(7)

/**
 * Shows the loan form for one of the user's homes, or a notice when there is no home to build
 * around.
 */
@Composable
private fun Package(homes: List<Listing>, initial: Listing?) {
    // The initial home comes first, then the other homes with a different slug, capped at 10. For
    // example, with initial B and homes [A, B, C], the list is [B, A, C].
    val options = remember(homes, initial) { (listOfNotNull(initial) + homes.filter { it.slug != initial?.slug }).take(10) }
    if (options.isEmpty()) {
        LoanCard { Text("You don't have any saved homes to build a loan around yet. Open a home and tap Loans from there.") }
        return
    }
    var slug by remember { mutableStateOf(options.first().slug) }
    var moveIn by remember { mutableStateOf("") }
    var furnishing by remember { mutableStateOf("") }
    var others by remember { mutableStateOf("") }
    var othersLabel by remember { mutableStateOf("") }
    var rate by remember { mutableStateOf(DEFAULT_LOAN_RATE.toString()) }
    // Repayment tenure in months; the slider works in Float, rounded to whole months here.
    val tenureMonths = remember { mutableFloatStateOf(DEFAULT_LOAN_TENURE.toFloat()) }
    // roundToInt turns a slider value such as 6.4 into 6 months, so the label, the quote and the
    // request all use the same whole number.
    val tenure = tenureMonths.floatValue.roundToInt()

    // If the remembered slug matches no option, the first option is used. This keeps the form
    // working after the home list changes.
    val home = options.firstOrNull { it.slug == slug } ?: options.first()
    // A home with no deposit is treated as a 0 deposit.
    val deposit = home.deposit ?: 0

    // Each add-on is parsed separately. A null result marks its field as an error and stops the
    // package from being built.
    val mi = parseAddOn(moveIn); val fu = parseAddOn(furnishing); val ot = parseAddOn(others)
    // The package is built only when all three add-ons parse. Otherwise pkg is null, and the
    // total, quote and money breakdown show dashes.
    val pkg = if (mi != null && fu != null && ot != null) loanPackage(deposit, mi, fu, ot) else null

    val r = rate.toDoubleOrNull()
    val rateInvalid = r == null || r < LoanLimits.RATE_MIN || r > LoanLimits.RATE_MAX
    val totalInvalid = pkg?.let { packageError(it.total) }
    // A positive "Others" amount needs a label of at least 3 non-blank-edged characters. For
    // example, "TV " trims to "TV", which has length 2 and still blocks sending.
    val othersNeedLabel = pkg != null && pkg.toOthers > 0 && othersLabel.trim().length < 3
    // r != null repeats part of rateInvalid, but it is needed so r can be passed as a non-null
    // Double. The quote exists only when the package total has no error and the rate is in range.
    val quote = if (pkg != null && totalInvalid == null && !rateInvalid && r != null) loanQuote(pkg.total, r, tenure) else null

    Text("A big deposit shouldn't stop you taking the right home. Build one loan around the home's deposit, add move-in and furnishing if you like, and ask our team for options.",
        color = MaterialTheme.colorScheme.onSurfaceVariant)

    LoanCard {
        Text("Home", fontWeight = FontWeight.Bold)
        // Tapping a row sets slug. That recomputes home, deposit, the package and the quote on the
        // next composition.
        for (h in options) HomeRow(
            label = "${h.title} (deposit ${rupees(h.deposit ?: 0)})",
            sub = h.city.takeIf { it.isNotBlank() },
            selected = slug == h.slug, onClick = { slug = h.slug })

        // The security deposit is not a choice: it is always part of the loan.
        Column(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(14.dp)).padding(12.dp)) {
            Text("Security deposit", fontWeight = FontWeight.Bold)
            Text(rupees(deposit), fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
            Text("The landlord's deposit for this home. It is always part of the loan and is paid to the landlord.",
                fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }

    LoanCard {
        Text("Add to the same loan (optional)", fontWeight = FontWeight.Bold)
        AddOn("Move-in charges", "Packers and movers, cleaning, Wi-Fi, AC servicing. Paid to DorveLin.", moveIn, mi == null) { moveIn = digits(it) }
        AddOn("Furnishing", "Furniture and home setup. Paid to DorveLin.", furnishing, fu == null) { furnishing = digits(it) }
        AddOn("Others", "Anything else you need money for. Tell us what it is.", others, ot == null) { others = digits(it) }

        // The label field appears only when the parsed Others amount is above 0. An unparseable
        // Others value counts as 0 here, so the field stays hidden.
        if ((ot ?: 0) > 0) {
            // Label input is cut at OTHER_LABEL_MAX characters as it is typed.
            OutlinedTextField(value = othersLabel, onValueChange = { othersLabel = it.take(OTHER_LABEL_MAX) },
                modifier = Modifier.fillMaxWidth(), label = { Text("What is the \"Others\" amount for?") },
                supportingText = if (othersNeedLabel) ({ Text("Tell us what this amount is for.") }) else null,
                isError = othersNeedLabel, singleLine = true)
        }
        Text("These can't be requested on their own. They are part of one loan, requested as one amount.",
            fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)

        // Tenure slider: 1-12 months in 1-month steps, labelled with the live value.
        Text("Repay over $tenure ${if (tenure == 1) "month" else "months"}",
            fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 4.dp))
        // steps counts the stops between the two ends. With the 1 and 12 bounds shown in the
        // labels, steps = 10 gives 12 positions, one per whole month.
        Slider(value = tenureMonths.floatValue, onValueChange = { tenureMonths.floatValue = it },
            valueRange = LoanLimits.TENURE_MIN.toFloat()..LoanLimits.TENURE_MAX.toFloat(), steps = 10)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text("1 month", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text("12 months", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Text("Repaid in $tenure equal monthly ${if (tenure == 1) "instalment" else "instalments"}. " +
            "A shorter period means a higher instalment but less interest.",
            fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)

        // Input is cut to 5 characters of digits and dots, for example "12.75". The Decimal
        // keyboard is only a hint, so the filter is what limits the text.
        OutlinedTextField(value = rate, onValueChange = { rate = it.filter { c -> c.isDigit() || c == '.' }.take(5) },
            modifier = Modifier.fillMaxWidth(), label = { Text("Your expected rate (% a year)") },
            supportingText = {
                Text(if (rateInvalid) "Enter a rate between 1 and 36." else "An illustration only - see the note below.",
                    color = if (rateInvalid) rose else MaterialTheme.colorScheme.onSurfaceVariant)
            },
            isError = rateInvalid, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true)
    }

    LoanCard {
        Text("Loan amount (one lump sum)", color = MaterialTheme.colorScheme.onSurfaceVariant)
        // The total is shown even when packageError rejects it, so the user sees the amount the
        // error refers to.
        Text(pkg?.let { rupees(it.total) } ?: "—", fontSize = 34.sp, fontWeight = FontWeight.ExtraBold)
        totalInvalid?.let { Text(it, color = rose) }

        Text("Estimated monthly instalment", color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(quote?.let { rupees(it.emi) } ?: "—", fontSize = 28.sp, color = amber, fontWeight = FontWeight.ExtraBold)
        SummaryLine("Interest over $tenure ${if (tenure == 1) "month" else "months"}",
            quote?.let { rupees(it.totalInterest) } ?: "—")
        SummaryLine("Total you repay", quote?.let { rupees(it.totalPayable) } ?: "—", bold = true)

        // Where the money goes.
        if (pkg != null) {
            // The breakdown splits the package total into the landlord's deposit, the add-ons paid
            // to the team, and any Others amount.
            Text("Where the money goes", fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 6.dp))
            Text("The loan is paid to you. You then pay:", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            SummaryLine("Landlord (deposit)", rupees(pkg.toLandlord))
            SummaryLine("DorveLin (move-in, furnishing)", rupees(pkg.toDorveLin))
            if (pkg.toOthers > 0) SummaryLine("Others", rupees(pkg.toOthers))
        }
    }

    // The raw add-on and rate values are passed with 0 and 14.0 fallbacks. A null in any of them
    // already makes enabled false, so those fallbacks can never be sent.
    RequestPanel(home, mi ?: 0, fu ?: 0, ot ?: 0, othersLabel, r ?: 14.0, tenure,
        enabled = pkg != null && totalInvalid == null && !rateInvalid && !othersNeedLabel && quote != null)

    Text("DorveLin is not a lender and does not approve credit. These figures are an illustration using the rate you enter; " +
        "a lender's own rate, fees, eligibility checks and terms apply, and you will review them before agreeing to anything. " +
        "Borrow only what you can comfortably repay.",
        fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
}



/**
 * Shows one rupee amount field. The caller filters the text through digits and sets the error flag
 * from its parse result.
 */
@Composable
private fun AddOn(label: String, hint: String, value: String, invalid: Boolean, onChange: (String) -> Unit) {
    OutlinedTextField(value = value, onValueChange = onChange, modifier = Modifier.fillMaxWidth(),
        label = { Text(label) }, placeholder = { Text("0") },
        prefix = { Text("₹", color = MaterialTheme.colorScheme.onSurfaceVariant) },
        supportingText = { Text(hint) }, isError = invalid,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true)
}

/**
 * The whole row is the click target with radio semantics, and the RadioButton's own onClick is
 * null. A tap anywhere on the row, or an accessibility action, selects the home as one item.
 */
@Composable
private fun HomeRow(label: String, sub: String?, selected: Boolean, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(role = Role.RadioButton, onClick = onClick),
        verticalAlignment = Alignment.CenterVertically) {
        RadioButton(selected = selected, onClick = null, modifier = Modifier.padding(top = 6.dp, end = 10.dp, bottom = 6.dp))
        Column { Text(label); sub?.let { Text(it, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant) } }
    }
}

/**
 * Shows a label on the left and a value on the right. In the bold style, Color.Unspecified lets
 * the label take the surrounding content colour instead of the muted variant.
 */
@Composable
private fun SummaryLine(name: String, value: String, bold: Boolean = false) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Text(name, fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
            color = if (bold) Color.Unspecified else MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value, fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal)
    }
}

/** Sends the loan request, reporting the sent state, an error message and the busy flag. */
private suspend fun submitLoanRequest(
    home: Listing, moveIn: Int, furnishing: Int, others: Int, othersLabel: String, rate: Double, tenureMonths: Int,
    city: String, note: String, onDone: () -> Unit, onError: (String) -> Unit, onBusy: (Boolean) -> Unit,
) {
    // Exactly one of onDone or onError runs, depending on whether Api.requestLoan returns or
    // throws.
    try {
        Api.requestLoan(home.slug, moveIn, furnishing, others, othersLabel, rate, tenureMonths, city, note)
        onDone()
    } catch (e: Exception) {
        // An exception with no message still gives the user a fixed error text.
        onError(e.message ?: "Couldn't send the request")
    }
    // busy is cleared after either outcome, which enables the send button again.
    onBusy(false)
}

/** The "ask for options" panel that sends one loan request to the team. */
@Composable
private fun RequestPanel(home: Listing, moveIn: Int, furnishing: Int, others: Int, othersLabel: String,
                         rate: Double, tenureMonths: Int, enabled: Boolean) {
    // The scope is tied to this composable, so a send that is still running is cancelled if the
    // panel leaves the composition.
    val scope = rememberCoroutineScope()
    // Keying on home.slug resets the city to the new home's city whenever the chosen home changes.
    // Note, consent and done are not keyed and carry over.
    var city by remember(home.slug) { mutableStateOf(home.city) }
    var note by remember { mutableStateOf("") }
    var consent by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    var done by remember { mutableStateOf(false) }

    LoanCard {
        // Once a send succeeds, only the confirmation is shown for the rest of this panel's life,
        // so the same form cannot be sent again.
        if (done) {
            Text("Loan request sent", color = cyan, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
            Text("It's one request for one amount. Our team will review it and may introduce a partner lender. " +
                "You can follow it on lettings.example under your requests.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            return@LoanCard
        }
        Text("Ask for loan options", fontWeight = FontWeight.Bold)
        OutlinedTextField(value = city, onValueChange = { city = it.take(60) },
            modifier = Modifier.fillMaxWidth(), label = { Text("City") }, singleLine = true)
        OutlinedTextField(value = note, onValueChange = { note = it.take(600) },
            modifier = Modifier.fillMaxWidth(), label = { Text("Anything we should know? (optional)") },
            supportingText = { Text("For example: how quickly you need it.") }, minLines = 3)

        // No consent, no request.
        Row(Modifier.fillMaxWidth().clickable(role = Role.Checkbox) { consent = !consent },
            verticalAlignment = Alignment.Top) {
            // onCheckedChange is null because the whole row toggles consent. This gives one click
            // target and one accessibility node.
            Checkbox(checked = consent, onCheckedChange = null)
            Text("I agree that the DorveLin team may contact me about this request. This is an enquiry, not a " +
                "loan application; any approval, rate and fees come from a lender and are confirmed separately.",
                modifier = Modifier.padding(top = 12.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        }

        err?.let { Text(it, color = rose) }
        // busy is set and the old error cleared before the coroutine starts. The button disables
        // at once, which blocks a second tap while the request is in flight.
        Button(onClick = {
            busy = true; err = null
            scope.launch {
                submitLoanRequest(home, moveIn, furnishing, others, othersLabel, rate, tenureMonths, city, note, { done = true }, { err = it }, { busy = it })
            }
        }, modifier = Modifier.fillMaxWidth(), enabled = enabled && consent && city.trim().length >= 2 && !busy,
            colors = ButtonDefaults.buttonColors(containerColor = cyan, contentColor = night),
            content = { if (busy) CircularProgressIndicator(Modifier.size(18.dp), color = night, strokeWidth = 2.dp) else Text("Send request") })
        // The button needs four things to be enabled: the package from Package is valid, consent
        // is given, the trimmed city has at least 2 characters, and no send is running.
        Text("Sends your request to our team, who may introduce a partner lender. No credit check happens here.",
            fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
