/*
 * Opens a date picker preset to the given year, month and day, and hands the pick to
 * DatePickerDateSetListener.
 */
package com.ralnelio.invoice.ui

import android.app.DatePickerDialog
import android.view.View

class ChooseDateClickListener(
    val activity: AddEstimateActivity,
    private val year: Int,
    private val month: Int,
    private val date: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // month is passed through unchanged, so it must be zero-based, as DatePickerDialog
        // expects.
        val datePickerDialog = DatePickerDialog(
            activity,
            DatePickerDateSetListener(this),
            year,
            month,
            date
        )
        datePickerDialog.show()
    }
}
