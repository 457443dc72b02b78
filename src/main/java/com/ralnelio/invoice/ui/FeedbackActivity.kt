/*
 * Sends a star rating and a text message to Firestore. The send path first checks the network and
 * offers a retry dialog, then validates the input and finally writes one document. The write is
 * keyed by Constants.USER_ID in the Constants.feedback collection. A loading indicator is shown
 * before the write and hidden in both the success and failure callbacks.
 */
package com.ralnelio.invoice.ui

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import com.google.firebase.firestore.FirebaseFirestore
import com.ralnelio.invoice.R
import com.ralnelio.invoice.global.BaseActivity
import com.ralnelio.invoice.global.Constants

class FeedbackActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)
        supportActionBar?.hide()

        findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            onBackPressed()
        }

        findViewById<TextView>(R.id.tvTitle).apply {
            text = getString(R.string.app_name)
        }
        findViewById<Button>(R.id.btSend).setOnClickListener(fun(it: View?) {
            sendFeedback()
        })
    }

    private fun sendFeedback() {
        if (!isNetworkConnected()) {
            // Retry calls sendFeedback again, so the network check and validation run afresh on
            // each attempt.
            noInternetAlertBuilder().setPositiveButton(getString(R.string.retry), fun(dialogInterface: DialogInterface, which: Int) {
                sendFeedback()
            })
                    .setNegativeButton(getString(R.string.cancel), fun(dialogInterface: DialogInterface, which: Int) {
                        // Cancelling only dismisses the dialog
                    })
                    .create().show()
            return
        }

        val rating = findViewById<RatingBar>(R.id.ratingBar).rating

        // Trimming makes a message of only spaces count as empty.
        val feedback = findViewById<EditText>(R.id.etFeedback).text.toString().trim()

        // Rating is checked first, so with both fields missing only the rating prompt appears; a
        // rating of 0 means no star was chosen.
        when {
            rating == 0f -> {
                showToast("Select rating")
                return
            }
            feedback == "" -> {
                showToast("Enter feedback message")
                return
            }
                else -> {
                    showLoading()
                    val postMap = HashMap<String, Any>()
                    postMap["rating"] = rating
                    postMap["feedback"] = feedback

                    // set replaces the whole document, so a later submission from the same user
                    // overwrites the earlier one.
                    FirebaseFirestore.getInstance().collection(Constants.feedback)
                        .document(Constants.USER_ID.toString())
                        .set(postMap)
                        ?.addOnSuccessListener(fun(it: Void?) {
                            showToast("Thanks for your feedback")
                            hideLoading()
                            // The screen closes only after a successful write.
                            finish()
                        })
                        ?.addOnFailureListener(fun(e: java.lang.Exception) {
                            // On failure the screen stays open with the input kept, so the user
                            // can send again.
                            hideLoading()
                            showToast(e.message.toString())
                        })

                }
        }
    }
}
