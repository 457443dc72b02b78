/*
 * Shows a one-entry popup menu anchored to the cdMarkPaid view; picking the entry hands control to
 * MarkPaidMenuItemListener, which marks the invoice paid.
 */
package com.ralnelio.invoice.ui

import android.view.View
import android.widget.PopupMenu

import com.ralnelio.invoice.R

class MarkPaidClickListener(val activity: AddInvoiceActivity) : View.OnClickListener {
    override fun onClick(view: View?) {
        val popupMenu = PopupMenu(activity, activity.findViewById(R.id.cdMarkPaid))
        popupMenu.menu.add("Mark as Paid")
        popupMenu.show()
        popupMenu.setOnMenuItemClickListener(MarkPaidMenuItemListener(this))
    }
}
