/*
 * Collects a newly signed-up user's business details, validates them and writes them to Firestore
 * before opening the home screen. onCreate fills a currency popup from the shared currencies map,
 * prefills the title and email from the signed-in Firebase user, and points the shared
 * firebaseFirestore reference at that user's document. updateBusinessDetails writes through that
 * reference, so it relies on onCreate having set it first. Saving checks connectivity, then the
 * fields in a fixed order, and navigates only after a successful write; skipping opens the home
 * screen without saving.
 */
package com.ralnelio.invoice.ui

import android.os.Bundle
import android.util.Patterns
import android.widget.EditText
import android.widget.PopupMenu
import android.widget.TextView

import com.google.firebase.firestore.FirebaseFirestore
import com.ralnelio.invoice.R
import com.ralnelio.invoice.global.BaseActivity
import com.ralnelio.invoice.global.Constants.BUSINESS
import com.ralnelio.invoice.global.Constants.BUSINESS_DETAILS
import com.ralnelio.invoice.global.Constants.USER_ID
import com.ralnelio.invoice.global.Constants.business
import com.ralnelio.invoice.global.Constants.currencies
import com.ralnelio.invoice.global.Constants.database
import com.ralnelio.invoice.global.Constants.firebaseAuth
import com.ralnelio.invoice.global.Constants.firebaseFirestore

class BusinessDetailsSignUp : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_business_details_sign_up)
        supportActionBar?.hide()

        findViewById<TextView>(R.id.tvSave).setOnClickListener {

            updateBusinessDetails()
        }
        // The menu is anchored to the currency field and built once, with each key of currencies
        // as one item; the !! throws if the map is null.
        val popupMenu = PopupMenu(this, findViewById(R.id.etCurrency))
        for (currency in currencies!!.keys) {
            popupMenu.menu.add(currency)
        }
        findViewById<EditText>(R.id.etCurrency).setOnClickListener {
            popupMenu.show()
            // Choosing an item writes its title into the field and looks that title up in
            // currencies to show the mapped value in tvSymbol.
            popupMenu.setOnMenuItemClickListener {
                findViewById<EditText>(R.id.etCurrency).setText(it.title)
                findViewById<TextView>(R.id.tvSymbol).text = currencies?.get(it.title.toString())
                true
            }
        }
        findViewById<TextView>(R.id.tvSkip).setOnClickListener {
            goTo(HomeActivity::class.java, true)
        }
        // This runs before any save can happen, so firebaseFirestore is set by the time tvSave is
        // tapped.
        USER_ID = firebaseAuth?.currentUser?.uid.toString()
        findViewById<TextView>(R.id.tvTitle).text = firebaseAuth?.currentUser?.displayName
        findViewById<EditText>(R.id.etEmail).setText(firebaseAuth?.currentUser?.email.toString())
        // This reference is shared, so other code that uses firebaseFirestore also reaches this
        // user's document.
        firebaseFirestore = FirebaseFirestore.getInstance().collection(database).document(USER_ID.toString())

    }
    private fun updateBusinessDetails(){
        // With no network, the retry button re-runs the whole method, including this check, so the
        // user can keep retrying until connected.
        if (!isNetworkConnected()) {
            noInternetAlertBuilder()
                .setPositiveButton(getString(R.string.retry)) { _, _ ->
                    updateBusinessDetails()
                }
                .setNegativeButton(getString(R.string.cancel)) { _, _ -> }
                .create().show()
            return
        }
        val businessName = findViewById<EditText>(R.id.etBusinessName).text.toString().trim()
        val number = findViewById<EditText>(R.id.etPhone).text.toString().trim()
        val email = findViewById<EditText>(R.id.etEmail).text.toString().trim()
        val website = findViewById<EditText>(R.id.etWebsite).text.toString().trim()
        val address1 = findViewById<EditText>(R.id.etAddress1).text.toString().trim()
        val address2 = findViewById<EditText>(R.id.etAddress2).text.toString().trim()
        val currency = findViewById<EditText>(R.id.etCurrency).text.toString().trim()

        // Errors left from a previous attempt are cleared first, so only the field that fails now
        // is marked.
        findViewById<EditText>(R.id.etBusinessName).error = null
        findViewById<EditText>(R.id.etPhone).error = null
        findViewById<EditText>(R.id.etEmail).error = null
        findViewById<EditText>(R.id.etWebsite).error = null
        findViewById<EditText>(R.id.etAddress1).error = null
        findViewById<EditText>(R.id.etAddress2).error = null

        // Branches are tested top to bottom and the first failure wins, so each tap marks and
        // focuses at most one field; for example, an empty name with a bad email shows only the
        // name error.
        when{
            businessName.isEmpty() -> {
                findViewById<EditText>(R.id.etBusinessName).error = "Business Name Required"
                findViewById<EditText>(R.id.etBusinessName).requestFocus()
            }
            number.isEmpty() -> {
                findViewById<EditText>(R.id.etPhone).error = "Number Required"
                findViewById<EditText>(R.id.etPhone).requestFocus()
            }
            !Patterns.PHONE.matcher(number).matches() -> {
                findViewById<EditText>(R.id.etPhone).error = getString(R.string.invalid_number)
                findViewById<EditText>(R.id.etPhone).requestFocus()
            }
            email.isEmpty() -> {
                findViewById<EditText>(R.id.etEmail).error = "Email id Required"
                findViewById<EditText>(R.id.etEmail).requestFocus()
            }
            !Patterns.EMAIL_ADDRESS.matcher(email).matches() -> {
                findViewById<EditText>(R.id.etEmail).error = getString(R.string.invalid_email)
                findViewById<EditText>(R.id.etEmail).requestFocus()
            }
            // The website is optional: an empty value passes, and a non-empty one must match
            // WEB_URL.
            website.isNotEmpty() && !Patterns.WEB_URL.matcher(website).matches() -> {
                findViewById<EditText>(R.id.etWebsite).error = getString(R.string.invalid_website)
                findViewById<EditText>(R.id.etWebsite).requestFocus()
            }
            address1.isEmpty() -> {
                findViewById<EditText>(R.id.etAddress1).error = "Business Address Required"
                findViewById<EditText>(R.id.etAddress1).requestFocus()
            }
            address2.isEmpty() -> {
                findViewById<EditText>(R.id.etAddress2).error = "Business Address Required"
                findViewById<EditText>(R.id.etAddress2).requestFocus()
            }
            else ->{
                // The currency is saved as typed, even when empty, and duedays is always stored as
                // the string "7".
                val businessDetails = HashMap<String, String>()
                businessDetails["name"] = businessName
                businessDetails["number"] = number
                businessDetails["email"] = email
                businessDetails["website"] = website
                businessDetails["address1"] = address1
                businessDetails["address2"] = address2
                businessDetails["currency"] = currency
                businessDetails["duedays"] = "7"
                showLoading()

                // Without merge options, set replaces the whole details document with this map;
                // the loading indicator stays until one of the two listeners hides it.
                firebaseFirestore?.collection(BUSINESS)?.document(BUSINESS_DETAILS)?.set(businessDetails)?.addOnSuccessListener {
                    showToast("Sign Up Successfull")
                    findViewById<TextView>(R.id.tvTitle).text = business?.name
                    hideLoading()
                    goTo(HomeActivity::class.java, true)
                }?.addOnFailureListener {
                    // On failure the user stays on this screen with the fields intact and can tap
                    // save again.
                    showToast(it.message.toString())
                    hideLoading()
                }

            }
        }
    }
}
