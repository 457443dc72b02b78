/*
 * Stores the chosen share format on the activity, then shares the invoice with its WebView preview
 * if storage permissions are held, or requests them otherwise. Because shareAs is stored first,
 * the choice is kept on the activity while the permission request is pending.
 */
package com.ralnelio.invoice.ui

import android.view.MenuItem
import android.webkit.WebView
import android.widget.PopupMenu

import androidx.core.app.ActivityCompat

import com.ralnelio.invoice.global.Constants
import com.ralnelio.invoice.modals.Invoice

class ShareMenuItemListener(
    private val activity: AddInvoiceActivity,
    private val invoice: Invoice,
    private val wvInvoicePreview: WebView
) :
    PopupMenu.OnMenuItemClickListener {
    override fun onMenuItemClick(item: MenuItem): Boolean {
        // Item ID 1 maps to EMAIL, 2 to PDF, and any other ID to TEXT.
        if (item.getItemId() == 1) { // mail
            activity.shareAs = "EMAIL"
        } else if (item.getItemId() == 2) {
            activity.shareAs = "PDF"
        } else {
            activity.shareAs = "TEXT"
        }

        if (activity.hasPermissions(activity, *Constants.STORAGE_PERMISSION)) {
            activity.share(activity.shareAs, invoice, wvInvoicePreview)
        } else {
            ActivityCompat.requestPermissions(
                activity,
                Constants.STORAGE_PERMISSION,
                Constants.STORAGE_PERMISSION_REQUEST_CODE
            )
        }

        // Returning true marks the menu click as consumed whichever branch ran.
        return true
    }

}
