/*
 * Reports a failed Firestore add of a new estimate with a toast of the exception message, then
 * hides loading.
 */
package com.ralnelio.invoice.ui

import com.google.android.gms.tasks.OnFailureListener

class AddEstimateFailureListener(private val listener: SaveEstimateClickListener) : OnFailureListener {
    override fun onFailure(e: Exception) {
        listener.activity.showToast("Error adding estimate ${e.message}")
        listener.activity.hideLoading()
    }
}
