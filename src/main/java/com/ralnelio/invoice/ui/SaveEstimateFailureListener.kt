/*
 * Reports a failed Firestore overwrite of an existing estimate with a toast of the exception
 * message and hides loading.
 */
package com.ralnelio.invoice.ui

import com.google.android.gms.tasks.OnFailureListener

class SaveEstimateFailureListener(private val listener: SaveEstimateClickListener) : OnFailureListener {
    override fun onFailure(e: Exception) {
        listener.activity.showToast("Error adding estimate ${e.message}")
        listener.activity.hideLoading()
    }
}
