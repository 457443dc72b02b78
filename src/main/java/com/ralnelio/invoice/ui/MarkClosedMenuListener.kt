/*
 * Calls markAsClosed on the activity for any popup item clicked and returns true to consume the
 * click.
 */
package com.ralnelio.invoice.ui

import android.view.MenuItem
import android.widget.PopupMenu

class MarkClosedMenuListener(private val listener: MarkClosedClickListener) : PopupMenu.OnMenuItemClickListener {
    override fun onMenuItemClick(item: MenuItem?): Boolean {
        listener.activity.markAsClosed()
        return true
    }
}
