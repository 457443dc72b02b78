/*
 * Dialog button handler that ignores the dialog and the button pressed.
 */
package com.ralnelio.invoice.ui

import android.content.DialogInterface

internal object SignatureDialogClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface, i: Int) {}
}
