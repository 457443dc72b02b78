/*
 * Dialog click listener whose onClick takes no action for any button.
 */
package com.ralnelio.invoice.ui

import android.content.DialogInterface

class DeleteEstimateClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {

    }
}
