/*
 * When overwriting an existing invoice fails, shows the error message as a toast and hides the
 * loading indicator.
 */
package com.ralnelio.invoice.ui

import com.google.android.gms.tasks.OnFailureListener

class SaveFailureListener(private val activity: AddInvoiceActivity) : OnFailureListener {
    override fun onFailure(e: Exception) {
        activity.showToast("Error adding invoice ${e.message}")
        activity.hideLoading(
        )
    }

}
