/*
 * Turns the share popup's choice into a share format on the activity. It then shares the estimate
 * preview when storage permissions are held, or requests them otherwise.
 */
package com.ralnelio.invoice.ui

import android.view.MenuItem

import androidx.appcompat.widget.PopupMenu
import androidx.core.app.ActivityCompat

import com.ralnelio.invoice.global.Constants

class SendEstimateMenuListener(private val page: SendEstimateWebViewClient) : PopupMenu.OnMenuItemClickListener {
    override fun onMenuItemClick(item: MenuItem?): Boolean {

        // Item ID 1 selects EMAIL, 2 selects PDF and any other ID TEXT; a null item throws here.
        when (item!!.itemId) {
            1 -> {
                page.activity.shareAs = "EMAIL"
            }
            2 -> {
                page.activity.shareAs = "PDF"
            }
            else -> {
                page.activity.shareAs = "TEXT"
            }
        }

        if (page.activity.hasPermissions(
                page.activity,
                *Constants.STORAGE_PERMISSION
            )
        ) {
            page.activity.share(
                page.activity.shareAs,
                page.estimate,
                page.wvInvoicePreview
            )
        } else {
            // No share happens on this path; the chosen format stays in the activity's shareAs.
            ActivityCompat.requestPermissions(
                page.activity,
                Constants.STORAGE_PERMISSION,
                Constants.STORAGE_PERMISSION_REQUEST_CODE
            )
        }
        return true
    }
}
