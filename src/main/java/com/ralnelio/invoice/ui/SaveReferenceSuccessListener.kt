/*
 * After a new invoice is added, records the day's use for non-premium users, then hides loading
 * and closes the activity.
 */
package com.ralnelio.invoice.ui

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.DocumentReference
import com.ralnelio.invoice.global.Constants
import com.ralnelio.invoice.global.MySharedPreferences

class SaveReferenceSuccessListener(private val activity: AddInvoiceActivity) :
    OnSuccessListener<DocumentReference> {
    override fun onSuccess(it: DocumentReference?) {
        // Free users get one invoice per day; remember that today's is used
        if (!Constants.IS_PREMIUM_MEMBER) {
            // The key is today's date string with "invoice" appended, so each new day gives a key
            // that has not yet been set.
            MySharedPreferences.putData(
                activity,
                activity.getTodayDate() + "invoice",
                "true"
            )
        }
        activity.hideLoading()
        activity.finish()
    }
}
