/*
 * Reaches the activity through the owning click listener and marks the invoice paid whenever any
 * popup entry is picked.
 */
package com.ralnelio.invoice.ui

import android.view.MenuItem
import android.widget.PopupMenu

class MarkPaidMenuItemListener(private val listener: MarkPaidClickListener) :
    PopupMenu.OnMenuItemClickListener {
    override fun onMenuItemClick(item: MenuItem?): Boolean {
        listener.activity.markAsPaid()
        return true
    }
}
