/*
 * Dialog button handler that cancels the clicked dialog, whatever button was pressed.
 */
package com.ralnelio.invoice.ui

import android.content.DialogInterface

internal object CancelDialogClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, id: Int) {
        dialog.cancel()
    }
}
