/*
 * Lets the user edit two business identifiers, prefilled from Constants.business, and saves them
 * to one Firestore document. The save button runs updateDetails, which first checks connectivity
 * and, when offline, shows a dialog whose retry button calls it again. When online, it trims both
 * fields and sends only the "pan" and "reg" keys, showing a loading indicator before the request
 * that either the success or the failure callback hides.
 */
package com.ralnelio.invoice.ui

import android.os.Bundle
import com.ralnelio.invoice.R
import com.ralnelio.invoice.global.BaseActivity
import com.ralnelio.invoice.global.Constants
import kotlinx.android.synthetic.main.activity_ic_passport_reg.*

class IcPassportActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ic_passport_reg)
        supportActionBar?.hide()

        ivBack.setOnClickListener {
            onBackPressed()
        }

        tvTitle.text = "IC/Passport & Reg. No."

        etPAN.setText(Constants.business?.pan)
        etReg.setText(Constants.business?.reg)

        tvSave.setOnClickListener {
            updateDetails()
        }
    }

    private fun updateDetails() {
        if (!isNetworkConnected()){
            val builder = noInternetAlertBuilder()
            val alert = builder.setPositiveButton(getString(R.string.retry)) { dialog, which ->
                updateDetails()
            }
                .setNegativeButton(getString(R.string.cancel)) { dialog, which ->
                }
                .create()
            alert.show()
            // Stops here while offline; a retry restarts the whole method, including this
            // connectivity check.
            return
        }

        val pan = etPAN.text.toString().trim()
        val reg = etReg.text.toString().trim()

        val details = hashMapOf<String, Any>()
        details["pan"] = pan
        details["reg"] = reg

        showLoading()
        // update changes only the given keys and fails if the document does not exist.
        Constants.firebaseFirestore?.collection(Constants.BUSINESS)?.document(Constants.BUSINESS_DETAILS)?.update(details)?.addOnSuccessListener {
            showToast("Updated Successfully")
            hideLoading()
        }?.addOnFailureListener { exception ->
            showToast(exception.message.toString())
            hideLoading()
        }
    }
}
