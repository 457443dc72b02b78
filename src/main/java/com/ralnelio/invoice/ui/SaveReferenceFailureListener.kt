/*
 * When adding a new invoice fails, shows the error as a toast and hides the loading indicator.
 */
package com.ralnelio.invoice.ui

import com.google.android.gms.tasks.OnFailureListener

class SaveReferenceFailureListener(private val activity: AddInvoiceActivity) : OnFailureListener {
    override fun onFailure(e: Exception) {
        activity.showToast("Error adding invoice ${e.message}")
        activity.hideLoading()
    }
}
