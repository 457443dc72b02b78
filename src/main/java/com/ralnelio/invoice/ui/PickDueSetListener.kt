/*
 * Shows the date picked in the due-date dialog opened by PickDueClickListener, formatted as "dd
 * MMMM, yyyy" like tvDate, so both fields read the same way.
 */
package com.ralnelio.invoice.ui

import android.app.DatePickerDialog
import android.widget.DatePicker
import android.widget.TextView

import com.ralnelio.invoice.R

import java.text.SimpleDateFormat

class PickDueSetListener(private val outer: PickDueClickListener) : DatePickerDialog.OnDateSetListener {
    override fun onDateSet(view: DatePicker, year: Int, month: Int, dayOfMonth: Int) {
        // Only tvDue changes; month + 1 turns the picker's 0-based month into d-M-y form.
        outer.activity.findViewById<TextView>(R.id.tvDue).text =
            SimpleDateFormat("dd MMMM, yyyy")
                .format(SimpleDateFormat("d-M-y").parse("$dayOfMonth-${(month + 1)}-$year"))

    }
}
