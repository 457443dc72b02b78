/*
 * Edits the default email subject and message stored in the business details document. onCreate
 * fills both fields from Constants.business and locks any field that is not blank against focus
 * until its edit link is tapped. It also wires Save to updateEmailMessage. That method checks the
 * connection and offers a retry dialog when offline. Otherwise it writes both trimmed values to
 * Firestore and shows a loading indicator until the write succeeds or fails.
 */
package com.ralnelio.invoice.ui

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.ralnelio.invoice.R
import com.ralnelio.invoice.global.BaseActivity
import com.ralnelio.invoice.global.Constants
import java.util.HashMap

class DefaultEmail : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_default_email)
        supportActionBar?.hide()
        findViewById<ImageView>(R.id.ivBack).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onBackPressed()
            }
        })

        findViewById<TextView>(R.id.tvTitle).text = "Default Email Details"

        findViewById<EditText>(R.id.etSubject).setText(Constants.business?.subject)
        findViewById<EditText>(R.id.etMessage).setText(Constants.business?.message)

        // A field that starts blank stays focusable so it can be typed into directly; one with
        // text is locked until its edit link is used.
        val subject = findViewById<EditText>(R.id.etSubject).text.toString()
        if (subject.trim() != "") {
            findViewById<EditText>(R.id.etSubject).isFocusable = false
        }
        findViewById<TextView>(R.id.tvEditNotes).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Turning on focus in touch mode also makes the view focusable again, which lifts
                // the lock, and requestFocus then moves the cursor into the field.
                findViewById<EditText>(R.id.etSubject).isFocusableInTouchMode = true
                findViewById<EditText>(R.id.etSubject).requestFocus()
            }
        })

        val message = findViewById<EditText>(R.id.etMessage).text.toString()
        if (message.trim() != "") {
            findViewById<EditText>(R.id.etMessage).isFocusable = false
        }
        // Same unlock as the subject link, applied to etMessage.
        findViewById<TextView>(R.id.tvEditTerms).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                findViewById<EditText>(R.id.etMessage).isFocusableInTouchMode = true
                findViewById<EditText>(R.id.etMessage).requestFocus()
            }
        })

        findViewById<TextView>(R.id.tvSave).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                updateEmailMessage()
            }
        })
    }

    /**
     * Retry calls this method again, so the connection check repeats until it passes or Cancel is
     * pressed.
     */
    private fun updateEmailMessage() {
        if (!isNetworkConnected()) {
            noInternetAlertBuilder()
                .setPositiveButton(
                    getString(R.string.retry),
                    object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface?, which: Int) {
                            updateEmailMessage()
                        }
                    })
                .setNegativeButton(getString(R.string.cancel),
                    object : DialogInterface.OnClickListener {
                        // Cancel only closes the dialog; nothing is written.
                        override fun onClick(dialog: DialogInterface?, which: Int) {

                        }
                    }).create().show()
        } else {

            // Firestore's update changes just these two fields and keeps the rest of the document,
            // but fails if the document does not exist.
            val queryUpdates: MutableMap<String, Any> = HashMap()
            queryUpdates["subject"] = findViewById<EditText>(R.id.etSubject).text.toString().trim()
            queryUpdates["message"] = findViewById<EditText>(R.id.etMessage).text.toString().trim()

            // Both the success and the failure listener call hideLoading to clear this indicator.
            showLoading()
            Constants.firebaseFirestore?.collection(Constants.BUSINESS)?.document(Constants.BUSINESS_DETAILS)
                ?.update(queryUpdates)?.addOnSuccessListener {
                    showToast("Updated Successfully")
                    hideLoading()
                }?.addOnFailureListener {
                    // The toast shows the exception's message, or the text "null" when it has
                    // none.
                    showToast(it.message.toString())
                    hideLoading()
                }
        }
    }
}
