package com.ralnelio.invoice.ui

import android.content.DialogInterface

/**
 * Ignores which button was pressed, so every button is a no-op.
 */
object ConfirmDeleteCancelListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // Nothing to do; the dialog just closes
    }

}
