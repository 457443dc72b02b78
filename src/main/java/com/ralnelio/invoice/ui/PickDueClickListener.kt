/*
 * Opens a due-date picker preset to the given year, month and day, with its range computed from
 * the text currently in tvDate, and passes the choice to PickDueSetListener.
 */
package com.ralnelio.invoice.ui

import android.app.DatePickerDialog
import android.view.View
import android.widget.TextView

import com.ralnelio.invoice.R

import java.text.SimpleDateFormat

class PickDueClickListener(
    val activity: AddInvoiceActivity,
    val year: Int, val month: Int, val date: Int
)
    : View.OnClickListener{
    /**
     * tvDate must hold text in the dd MMMM, yyyy form that PickDateSetListener writes, or parse
     * throws; the 30-day cap adds 2,592,000,000 ms to the parsed time.
     */
    override fun onClick(view: View?) {
        // Due date may be picked from the invoice date up to 30 days after it
        DatePickerDialog(activity, PickDueSetListener(this), year,month,date).apply dialog@{
            ( SimpleDateFormat("dd MMMM, yyyy").parse(activity.findViewById<TextView>(R.id.tvDate).text.toString())).apply {
                (this@dialog.datePicker).minDate = this.time
            }
            (SimpleDateFormat("dd MMMM, yyyy")).parse(activity.findViewById<TextView>(R.id.tvDate).text.toString()).apply {
                (this@dialog.datePicker).maxDate = this.time + (1000L*60*60*24*30)
            }
        }.show()
    }
}
