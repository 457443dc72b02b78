package com.ralnelio.invoice.ui

import android.view.View
import android.widget.ImageView
import android.widget.PopupMenu

import com.ralnelio.invoice.R

/**
 * Shows a one-item popup anchored to cdMarkClosed. Picking the item closes the estimate.
 */
class MarkClosedClickListener(val activity: AddEstimateActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        val popupMenu = PopupMenu(activity, activity.findViewById<ImageView>(R.id.cdMarkClosed))

        popupMenu.menu.add("Close Estimate")
        popupMenu.show()
        // Whichever item is chosen, markAsClosed runs. The listener never checks the item.
        popupMenu.setOnMenuItemClickListener(MarkClosedMenuListener(this))
    }

}
