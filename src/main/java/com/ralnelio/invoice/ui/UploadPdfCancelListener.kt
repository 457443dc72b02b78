package com.ralnelio.invoice.ui

import android.content.DialogInterface

/**
 * A stateless singleton; clicking the button only dismisses the dialog.
 */
object UploadPdfCancelListener : DialogInterface.OnClickListener {

    override fun onClick(dialogInterface: DialogInterface, i: Int) {
        // Nothing to do; the dialog just closes.
    }
}
