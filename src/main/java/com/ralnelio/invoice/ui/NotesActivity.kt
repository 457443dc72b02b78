/*
 * Lets the user view and edit the business's default notes and terms, prefilled from
 * Constants.business, and saves both to the business-details document in Firestore. onCreate fills
 * the two fields and locks any field that already has text until its edit link is tapped. The save
 * link calls updateNotes, which checks the network and then writes both values in one update, with
 * a loading indicator shown around the call.
 */
package com.ralnelio.invoice.ui

import android.content.DialogInterface
import android.os.Bundle
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.ralnelio.invoice.R
import com.ralnelio.invoice.global.BaseActivity
import com.ralnelio.invoice.global.Constants

class NotesActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notes)

        supportActionBar?.hide()
        findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            onBackPressed()
        }
        findViewById<TextView>(R.id.tvTitle).text = "Default Notes and T&C"
        findViewById<EditText>(R.id.etNotes).setText(Constants.business?.notes)
        findViewById<EditText>(R.id.etTerms).setText(Constants.business?.terms)

        // A field with non-blank text starts non-focusable so a stray tap cannot change it; the
        // edit link below makes it focusable again.
        if (findViewById<EditText>(R.id.etNotes).text.toString().trim() != "") {
            findViewById<EditText>(R.id.etNotes).isFocusable = false
        }
        findViewById<TextView>(R.id.tvEditNotes).setOnClickListener {
            // Turning on focus in touch mode also makes the view focusable, which is what lets
            // requestFocus succeed right after.
            findViewById<EditText>(R.id.etNotes).isFocusableInTouchMode = true
            findViewById<EditText>(R.id.etNotes).requestFocus()
        }

        if (findViewById<EditText>(R.id.etTerms).text.toString().trim() != "") {
            findViewById<EditText>(R.id.etTerms).isFocusable = false
        }
        findViewById<TextView>(R.id.tvEditTerms).setOnClickListener {
            findViewById<EditText>(R.id.etTerms).isFocusableInTouchMode = true
            findViewById<EditText>(R.id.etTerms).requestFocus()
        }
        findViewById<TextView>(R.id.tvSave).setOnClickListener {
            updateNotes()
        }
    }

    //update notes and terms in firebase
    private fun updateNotes() {
        // When offline, retry calls updateNotes again and cancel only closes the dialog; nothing
        // is written either way.
        if (!isNetworkConnected()) {
            noInternetAlertBuilder()
                .setPositiveButton(getString(R.string.retry)) { _: DialogInterface, _: Int ->
                    updateNotes()
                }
                .setNegativeButton(getString(R.string.cancel))
                { _: DialogInterface, _: Int -> }
                .create()
                .show()
            return
        }

        val notes = findViewById<EditText>(R.id.etNotes).text.toString().trim()
        val terms = findViewById<EditText>(R.id.etTerms).text.toString().trim()
        // Only these two keys are sent. Firestore's update changes just these fields in the
        // existing document and fails if that document does not exist.
        val data = hashMapOf<String, Any>("notes" to notes, "terms" to terms)
        showLoading()
        Constants.firebaseFirestore?.collection(Constants.BUSINESS)?.document(Constants.BUSINESS_DETAILS)
            ?.update(data)?.addOnSuccessListener {
                showToast("Updated Successfully")
                // The loading indicator is hidden in both the success and failure listeners, so it
                // closes whichever way the write ends.
                hideLoading()
            }?.addOnFailureListener {
                showToast(it.message.toString())
                hideLoading()
            }
    }
}
