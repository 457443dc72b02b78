/*
 * Writes the date picked in the dialog into the activity's tvDate view as a two-digit day, the
 * full month name and the year.
 */
package com.ralnelio.invoice.ui

import android.app.DatePickerDialog
import android.widget.DatePicker
import android.widget.TextView

import com.ralnelio.invoice.R

import java.text.SimpleDateFormat

class DatePickerDateSetListener(private val listener: ChooseDateClickListener) : DatePickerDialog.OnDateSetListener {
    override fun onDateSet(datePicker: DatePicker, yyyy: Int, MM: Int, dd: Int) {
        val tvDate = listener.activity.findViewById<TextView>(R.id.tvDate)
        val dateInputFormat = SimpleDateFormat("d-M-y")
        // The picker's month is zero-based, hence MM + 1: a day of 5 with month index 2 is parsed
        // from "5-3-…" and shown as "05 March, …".
        val inputDate = dateInputFormat.parse("${dd}-${MM + 1}-${yyyy}")
        val dateFormat = SimpleDateFormat("dd MMMM, yyyy")
        tvDate.text = dateFormat.format(inputDate)
    }
}
