/*
 * Shows and edits the business's payment details. Fields are filled from the cached
 * Constants.business on create. Save reads them back, validates PayPal, checks connectivity and
 * writes all six values to the business details document in Firestore, with the loading indicator
 * hidden on both success and failure.
 */
package com.ralnelio.invoice.ui

import android.os.Bundle
import android.util.Patterns
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.ralnelio.invoice.R
import com.ralnelio.invoice.global.BaseActivity
import com.ralnelio.invoice.global.Constants

class PaymentsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payments)
        supportActionBar?.hide()
        val ivBack = findViewById<ImageView>(R.id.ivBack)
        ivBack.setOnClickListener{
            onBackPressed()
        }

        val tvTitle = findViewById<TextView>(R.id.tvTitle)
        tvTitle.text = "Payment Details"

        findViewById<EditText>(R.id.etPaypal).setText(Constants.business?.paypal)
        findViewById<EditText>(R.id.etCheck).setText(Constants.business?.check)
        // etBank holds bankname and etBankName holds bank. updatePaymentDetails reads them back
        // with the same pairing, so both keys round-trip unchanged.
        findViewById<EditText>(R.id.etBank).setText(Constants.business?.bankname)
        findViewById<EditText>(R.id.etCode).setText(Constants.business?.bankcode)
        findViewById<EditText>(R.id.etBankName).setText(Constants.business?.bank)
        findViewById<EditText>(R.id.etAccountNumber).setText(Constants.business?.accountnumber)

        val tvSave = findViewById<TextView>(R.id.tvSave)
        tvSave.setOnClickListener{
            updatePaymentDetails()
        }
    }

    private fun updatePaymentDetails(){
        val check = findViewById<EditText>(R.id.etCheck).text.toString().trim()
        val paypal = findViewById<EditText>(R.id.etPaypal).text.toString().trim()
        val bank = findViewById<EditText>(R.id.etBankName).text.toString().trim()
        val bankName = findViewById<EditText>(R.id.etBank).text.toString().trim()
        val code = findViewById<EditText>(R.id.etCode).text.toString().trim()
        val number = findViewById<EditText>(R.id.etAccountNumber).text.toString().trim()

        // An empty PayPal field is accepted. Only a non-empty one must match the email pattern,
        // and a mismatch stops the save with an error on that field.
        if (paypal.isNotEmpty()){
            if (!Patterns.EMAIL_ADDRESS.matcher(paypal).matches()) {
                findViewById<EditText>(R.id.etPaypal).requestFocus()
                findViewById<EditText>(R.id.etPaypal).error = "Invalid Address"
                return
            }
        }

        // All six keys are always sent, empty strings included, so clearing a field clears that
        // value in the stored document.
        val dataMap = hashMapOf<String, Any>(
            "check" to check,
            "paypal" to paypal,
            "bank" to bank,
            "bankname" to bankName,
            "bankcode" to code,
            "accountnumber" to number
        )

        if (!isNetworkConnected()){
            // Retry calls this method again from the start, so the fields are reread and
            // revalidated. Cancel only dismisses the dialog.
            noInternetAlertBuilder()
                .setPositiveButton(getString(R.string.retry)) { _, _ -> updatePaymentDetails() }
                .setNegativeButton(getString(R.string.cancel)) { _, _ ->  }
                .create()
                .show()
            return
        }

        showLoading()

        // update changes only these keys and fails if the document does not exist. Any failure is
        // reported through the toast branch below.
        Constants.firebaseFirestore?.collection(Constants.BUSINESS)?.document(Constants.BUSINESS_DETAILS)
            ?.update(dataMap)?.addOnCompleteListener { task ->
                if (!task.isSuccessful){
                    hideLoading()
                    showToast(task.exception?.message.toString())
                    return@addOnCompleteListener
                }

                showToast("Updated successfully")
                hideLoading()
            }

    }
}
