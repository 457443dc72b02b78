/*
 * Writes the picked date into tvDate and a due date into tvDue, both in the dd MMMM, yyyy form,
 * with the due date set duedays whole days after the picked date.
 */
package com.ralnelio.invoice.ui

import android.app.DatePickerDialog
import android.widget.DatePicker
import android.widget.TextView

import com.ralnelio.invoice.R

import java.text.SimpleDateFormat
import java.util.Date

class PickDateSetListener(private val outer: PickDateClickListener) :
    DatePickerDialog.OnDateSetListener {
    override fun onDateSet(view: DatePicker, year: Int, month: Int, dayOfMonth: Int) {
        // DatePicker months are zero-based, so month + 1 is needed before parsing with d-M-y;
        // duedays must be a whole-number string for toLong, and "15" adds 15 × 86,400,000 =
        // 1,296,000,000 ms.
        outer.activity.findViewById<TextView>(R.id.tvDate).text =
            (SimpleDateFormat("dd MMMM, yyyy")
                .format(SimpleDateFormat("d-M-y").parse("$dayOfMonth-${(month + 1)}-$year")))
        // Due date = invoice date + the configured number of due days
        outer.activity.findViewById<TextView>(R.id.tvDue).text = SimpleDateFormat("dd MMMM, yyyy")
            .format(Date(SimpleDateFormat(
                "d-M-y"
            )
                .parse("$dayOfMonth-${(month + 1)}-$year").time + outer.duedays.toLong() * 24 * 60 * 60 * 1000))
    }


}
