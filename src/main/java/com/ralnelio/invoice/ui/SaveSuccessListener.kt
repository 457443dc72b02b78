/*
 * After an existing invoice is overwritten, hides the loading indicator and closes the activity.
 */
package com.ralnelio.invoice.ui

import com.google.android.gms.tasks.OnSuccessListener

class SaveSuccessListener(private val activity: AddInvoiceActivity) : OnSuccessListener<Void?> {
    override fun onSuccess(result: Void?) {
        activity.hideLoading()
        activity.finish()
    }
}
