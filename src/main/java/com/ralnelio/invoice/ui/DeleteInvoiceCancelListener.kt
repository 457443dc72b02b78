package com.ralnelio.invoice.ui

import android.content.DialogInterface

/**
 * onClick ignores both arguments, so no button deletes anything here.
 */
object DeleteInvoiceCancelListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // Nothing to do; the dialog just closes
    }

}
