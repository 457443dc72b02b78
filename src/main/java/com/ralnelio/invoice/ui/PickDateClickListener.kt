/*
 * Opens a date picker preset to the given year, zero-based month and day, and passes the chosen
 * date to PickDateSetListener.
 */
package com.ralnelio.invoice.ui

import android.app.DatePickerDialog
import android.view.View

import java.util.Calendar

class PickDateClickListener(
    val activity: AddInvoiceActivity,
    val duedays: String,
    val year: Int,
    val month: Int,
    val date: Int
) : View.OnClickListener {
    override fun onClick(view: View?) {
        DatePickerDialog(activity, PickDateSetListener(this), year, month, date).apply dialog@{
            // The range runs from exactly one year before now up to the current moment, so future
            // dates cannot be picked.
            Calendar.getInstance().apply {
                add(Calendar.YEAR, -1)
                this@dialog.getDatePicker().minDate = this.time.time
                this@dialog.getDatePicker().maxDate = System.currentTimeMillis()
            }
        }.show()
    }
}
