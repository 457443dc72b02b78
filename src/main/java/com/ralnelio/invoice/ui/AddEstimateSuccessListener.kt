/*
 * Handles a successful add of a new estimate: for non-premium users it stores a flag in shared
 * preferences, then hides loading and finishes the activity.
 */
package com.ralnelio.invoice.ui

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.DocumentReference
import com.ralnelio.invoice.global.Constants
import com.ralnelio.invoice.global.MySharedPreferences

class AddEstimateSuccessListener(private val listener: SaveEstimateClickListener) : OnSuccessListener<DocumentReference> {
    override fun onSuccess(reference: DocumentReference?) {

        // The key is getTodayDate() with "estimate" appended, so each day gets its own key.
        if (!Constants.IS_PREMIUM_MEMBER)
            MySharedPreferences.putData(
                listener.activity,
                listener.activity.getTodayDate() + "estimate",
                "true"
            )
        listener.activity.hideLoading()
        listener.activity.finish()
    }
}
