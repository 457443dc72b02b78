/*
 * Dialog button listener that cancels the dialog whose button was clicked.
 */
package com.ralnelio.invoice.ui

import android.content.DialogInterface

object CancelDialogListener : DialogInterface.OnClickListener{
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog!!.cancel()
    }
}
