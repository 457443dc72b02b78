/*
 * Builds a reports screen that shows invoiced and paid amounts per month, plus a total and an
 * overdue sum, all taken from the shared invoice list in Constants. On creation it inflates the
 * layout, wires the range popup and the two tab labels, and draws the last-12-month report. The
 * Custom option opens a dialog with two date pickers whose callbacks rewrite the captured
 * startDate and endDate; Done checks them and passes an exclusive end to getCustomReport. Both
 * report methods build parallel lists of month labels and formatted currency strings and hand them
 * to two ReportsAdapters, and change picks which list is visible. Every method reaches its views
 * through the stored root v, so none has any effect before onCreateView has run.
 */
package com.ralnelio.invoice.ui

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.ralnelio.invoice.R
import com.ralnelio.invoice.adapter.ReportsAdapter
import com.ralnelio.invoice.global.BaseFragment
import com.ralnelio.invoice.global.Constants
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class ReportsFragment : BaseFragment() {

    /**
     * Root view inflated in onCreateView; every later lookup goes through it, so it is null before
     * inflation.
     */
    var v : View ?= null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        v = inflater.inflate(R.layout.fragment_reports, container, false)

        // Tapping the range label opens a two-item popup; item id 0 redraws the yearly report, any
        // other id opens the custom range dialog.
        v?.findViewById<TextView>(R.id.tvRange)?.setOnClickListener {

            val popUp = PopupMenu(activity as HomeActivity, v?.findViewById<TextView>(R.id.tvRange)!!)

            popUp.menu.add(Menu.NONE, 0, 1, "Last 1 year")
            popUp.menu.add(Menu.NONE, 1, 1, "Custom...")

            popUp.show()

            popUp.setOnMenuItemClickListener {

                // The range label text is set before the report is drawn, so it reads "Last 1
                // year" even if nothing else changes.
                if (it.itemId == 0) {
                    v?.findViewById<TextView>(R.id.tvRange)?.text = "Last 1 year"
                    getAnnualReport()
                } else {

                    val builder = AlertDialog.Builder(activity as HomeActivity)
                    builder.setView(R.layout.dialog_report_date_range)

                    val alert = builder.create()
                    alert.show()

                    // Today's date seeds both pickers' initial selection.
                    var currentYear = Calendar.getInstance().get(Calendar.YEAR)
                    var currentMonth = Calendar.getInstance().get(Calendar.MONTH)
                    var currentDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)

                    // Defaults are today's midnight and the next midnight; Done refuses to use
                    // them until both labels have been changed by a pick.
                    var startDate: Long = SimpleDateFormat("d-M-y").parse("$currentDay-${currentMonth+1}-$currentYear").time
                    // The end is exclusive: the start of the day after the selected one
                    var endDate: Long = startDate + 24 * 60 * 60 * 1000
                    alert.findViewById<TextView>(R.id.tvStartDate)!!.setOnClickListener {

                        val datePicker = DatePickerDialog(
                            activity as HomeActivity,
                            DatePickerDialog.OnDateSetListener
                            { _, year, month, day ->

                                alert.findViewById<TextView>(R.id.tvStartDate)!!.text =
                                        SimpleDateFormat("dd MMMM, yyyy").format(
                                            SimpleDateFormat("d-M-y").parse(
                                                "$day-${month + 1}-$year"
                                            )
                                        )

                                // Start is the picked day at midnight, inclusive.
                                startDate = SimpleDateFormat("d-M-y").parse("$day-${month+1}-$year").time
                            }, currentYear, currentMonth, currentDay
                        )

                        val cal = Calendar.getInstance()
                        cal.add(Calendar.YEAR, -1)

                        // Start picks are limited to between one year ago and now.
                        datePicker.datePicker.minDate = cal.time.time
                        datePicker.datePicker.maxDate = System.currentTimeMillis()

                        datePicker.show()
                    }

                    alert.findViewById<TextView>(R.id.tvEndDate)!!.setOnClickListener {

                        val datePicker = DatePickerDialog(
                            activity as HomeActivity,
                            DatePickerDialog.OnDateSetListener
                            { _, year, month, day ->

                                alert.findViewById<TextView>(R.id.tvEndDate)!!.text =
                                    SimpleDateFormat("dd MMMM, yyyy").format(
                                        SimpleDateFormat("d-M-y").parse(
                                            "$day-${month + 1}-$year"
                                        )
                                    )

                                // End is stored as the midnight after the picked day, so picking 5
                                // June gives midnight of 6 June and the whole of 5 June is in
                                // range.
                                endDate = SimpleDateFormat("d-M-y").parse("$day-${month+1}-$year").time + 24 * 60 * 60 * 1000
                            }, currentYear, currentMonth, currentDay
                        )

                        // Lower bound for the end picker when no start has been picked yet.
                        val cal = Calendar.getInstance()
                        cal.add(Calendar.YEAR, -1)

                        // Once a start date is picked, the end picker cannot go before it.
                        if (alert.findViewById<TextView>(R.id.tvStartDate)!!.text.toString().equals("Start Date", true))
                            datePicker.datePicker.minDate = cal.time.time
                        else datePicker.datePicker.minDate = startDate

                        datePicker.datePicker.maxDate = System.currentTimeMillis()

                        datePicker.show()
                    }

                    alert.findViewById<TextView>(R.id.tvCancel)!!.setOnClickListener { alert.dismiss() }

                    // Checks run in order: start label unchanged, end label unchanged, then start
                    // not before end. Because end is exclusive, picking the same day for both
                    // still passes, since start is one day less than end.
                    alert.findViewById<TextView>(R.id.tvDone)!!.setOnClickListener {

                        if (alert.findViewById<TextView>(R.id.tvStartDate)!!.text.toString().equals("Start Date", true)) {
                            this.showToast("Select Start Date")
                        }
                        else if (alert.findViewById<TextView>(R.id.tvEndDate)!!.text.toString().equals("End Date", true)) {
                            this.showToast("Select End Date")
                        }
                        else if (startDate >= endDate) {
                            this.showToast("End Date is before Start Date")
                        }
                        else {
                            // The dialog closes only on a valid range; every failed check leaves
                            // it open.
                            v?.findViewById<TextView>(R.id.tvRange)?.text = "Custom"
                            getCustomReport(startDate, endDate)
                            alert.dismiss()
                        }
                    }
                }

                // Returning true marks the menu click as handled.
                return@setOnMenuItemClickListener true
            }
        }

        // Tab labels switch between the invoiced list (1) and the paid list (2).
        v?.findViewById<TextView>(R.id.tvInvoice)?.setOnClickListener { change(1) }
        v?.findViewById<TextView>(R.id.tvPaid)?.setOnClickListener { change(2) }

        // The yearly report is drawn on every view creation, so the range label's initial text has
        // to match it.
        getAnnualReport()

        return v
    }

    /**
     * Filters invoices whose invoice_date falls in [startTime, endTime) and fills the totals and
     * the per-month lists for that range. endTime is exclusive, as built by the dialog's Done
     * handler.
     */
    fun getCustomReport( startTime : Long, endTime : Long) {

        var alXAxis = ArrayList<String>()
        var alAmount = ArrayList<String>()
        var alPaidAmount = ArrayList<String>()

        val sDate = Calendar.getInstance()
        val eDate = Calendar.getInstance()

        sDate.time = Date(startTime)
        // endTime is exclusive, so the end day itself is one day before it.
        eDate.time = Date(endTime - 24 * 60 * 60 * 1000)
        // Counts calendar months between the start and end days. Start 15 Mar 2023 and end 10 Feb
        // 2024 give (2024-2023)*12 + 1 - 2 = 11, so 12 buckets.
        val monthsBetween: Int = (eDate.get(Calendar.YEAR) - sDate.get(Calendar.YEAR)) * 12 + eDate.get(Calendar.MONTH) - sDate.get(Calendar.MONTH)

        val formattedStartDate = SimpleDateFormat("dd MMM, yyyy").format(Date(startTime))
        val formattedEndDate = SimpleDateFormat("dd MMM, yyyy").format(Date(endTime - 24 * 60 * 60 * 1000))

        v?.findViewById<TextView>(R.id.tvDuration)?.text = "$formattedStartDate ~ $formattedEndDate"

        var total = 0.0f
        var overdue : Float = 0.0f

        // Total and overdue cover only invoices inside the range; the loop runs zero times when
        // the list is null or empty.
        for (i in 0..(Constants.alInvoices?.count() ?: 0) - 1) {

            // Invoice dates parse to midnight, so a value greater than startTime minus one day
            // means on or after the start day, and less than endTime means on or before the end
            // day.
            if (SimpleDateFormat("dd MMMM, yyyy").parse(Constants.alInvoices?.get(i)?.invoice_date).time > startTime - (24 * 60 * 60 * 1000) && SimpleDateFormat("dd MMMM, yyyy").parse(Constants.alInvoices?.get(i)?.invoice_date).time < endTime) {

                if (Constants.alInvoices?.get(i)?.isPaid != true) {

                    // A due date parses to midnight, so an unpaid invoice counts as overdue only once
                    // its due day has passed.
                    if (SimpleDateFormat("dd MMMM, yyyy").parse(Constants.alInvoices?.get(i)?.due_date).time + 24 * 60 * 60 * 1000 <= java.util.Date().time) {
                        overdue += Constants.alInvoices?.get(i)?.total!!.toFloat()
                    }
                }

                // Every in-range invoice adds to the total, paid or not.
                total += Constants.alInvoices?.get(i)?.total!!.toFloat()
            }
        }

        // Bucket walking starts from the end day's month.
        var cal = Calendar.getInstance()
        cal.time = eDate.time

        // Buckets run backwards from the month of the end date, for monthsBetween + 1 entries,
        // newest first.
        for(i in 0..monthsBetween) {

            var sum = 0.0f
            var paidSum = 0.0f

            // Each bucket rescans the whole invoice list, applying the same range filter before
            // the month test.
            for (j in 0..(Constants.alInvoices?.count() ?: 0) - 1) {

                if (SimpleDateFormat("dd MMMM, yyyy").parse(Constants.alInvoices?.get(j)?.invoice_date).time > startTime - (24 * 60 * 60 * 1000) && SimpleDateFormat("dd MMMM, yyyy").parse(Constants.alInvoices?.get(j)?.invoice_date).time < endTime) {

                    // An invoice belongs to a bucket when both dates format to the same "yyyy/MM"
                    // string, so the day of month is ignored.
                    if (SimpleDateFormat("yyyy/MM").format(cal.time) == SimpleDateFormat("yyyy/MM").format(SimpleDateFormat("dd MMMM, yyyy").parse(Constants.alInvoices?.get(j)?.invoice_date))) {

                        if (Constants.alInvoices?.get(j)?.isPaid == true) {

                            paidSum += Constants.alInvoices?.get(j)?.total!!.toFloat()
                        }

                        sum += Constants.alInvoices?.get(j)?.total!!.toFloat()
                    }
                }
            }

            // Paid and invoiced strings are added at the same index as the label, keeping the
            // three lists aligned.
            alPaidAmount.add("${Constants.currencies?.get(Constants.business?.currency)} ${"%.2f".format(paidSum)}")
            alAmount.add("${Constants.currencies?.get(Constants.business?.currency)} ${"%.2f".format(sum)}")

            alXAxis.add(SimpleDateFormat("yyyy/MM").format(cal.time))
            // Moving the calendar back one month after each bucket keeps the labels in descending
            // order.
            cal.add(Calendar.MONTH, -1)
        }

        v?.findViewById<TextView>(R.id.tvOverdue)?.text = "${Constants.currencies?.get(Constants.business?.currency)} ${"%.2f".format(overdue)}"
        v?.findViewById<TextView>(R.id.tvAmount)?.text = "${Constants.currencies?.get(Constants.business?.currency)} ${"%.2f".format(total)}"

        // A divider is added only while the list has none, so redrawing the report does not stack
        // dividers.
        v?.findViewById<RecyclerView>(R.id.rvReports)?.takeIf { it.itemDecorationCount == 0 }?.addItemDecoration(DividerItemDecoration(activity, DividerItemDecoration.VERTICAL))
        // Both adapters share the same month labels and differ only in the amount list.
        v?.findViewById<RecyclerView>(R.id.rvReports)?.adapter = ReportsAdapter(activity, alXAxis, alAmount)

        v?.findViewById<RecyclerView>(R.id.rvPaid)?.takeIf { it.itemDecorationCount == 0 }?.addItemDecoration(DividerItemDecoration(activity, DividerItemDecoration.VERTICAL))
        v?.findViewById<RecyclerView>(R.id.rvPaid)?.adapter = ReportsAdapter(activity, alXAxis, alPaidAmount)
    }

    /**
     * Fills 12 monthly buckets ending at the current month and sets the total and overdue sums
     * across all invoices, with no date filter.
     */
    fun getAnnualReport() {

        var alXAxis = ArrayList<String>()
        var alAmount = ArrayList<String>()
        var alPaidAmount = ArrayList<String>()

        val startMonth = Calendar.getInstance()

        val currentDate = SimpleDateFormat("dd MMM, yyyy").format(java.util.Date())
        // Moving back 11 months gives the start of the 12-month span shown in the duration text;
        // the day of month stays today's.
        startMonth.add(Calendar.MONTH, -11)
        val lastYearMonth = SimpleDateFormat("dd MMM, yyyy").format(Date(startMonth.timeInMillis))

        v?.findViewById<TextView>(R.id.tvDuration)?.text = "$lastYearMonth ~ $currentDate"

        var cal = Calendar.getInstance()

        // Buckets run from the current month back 11 months, newest first, matched by "yyyy/MM".
        for(i in 0..11) {

            var sum  = 0.0f
            var paidSum = 0.0f

            for (j in 0..(Constants.alInvoices?.count() ?: 0) - 1) {

                if (SimpleDateFormat("yyyy/MM").format(cal.time) == SimpleDateFormat("yyyy/MM").format(SimpleDateFormat("dd MMMM, yyyy").parse(Constants.alInvoices?.get(j)?.invoice_date))) {

                    // Only invoices with isPaid exactly true count as paid; false and null both
                    // fall into the invoiced sum only.
                    if (Constants.alInvoices?.get(j)?.isPaid == true) {

                        paidSum += Constants.alInvoices?.get(j)?.total!!.toFloat()
                    }

                    sum += Constants.alInvoices?.get(j)?.total!!.toFloat()
                }
            }

            alPaidAmount.add("${Constants.currencies?.get(Constants.business?.currency)} ${"%.2f".format(paidSum)}")
            alAmount.add("${Constants.currencies?.get(Constants.business?.currency)} ${"%.2f".format(sum)}")

            alXAxis.add(SimpleDateFormat("yyyy/MM").format(cal.time))
            cal.add(Calendar.MONTH, -1)
        }

        var total = 0.0f
        var overdue : Float = 0.0f

        // Unlike the custom report, these sums take in every invoice, including ones older than
        // the 12 buckets.
        for (i in 0..(Constants.alInvoices?.count() ?: 0) - 1) {

            if (Constants.alInvoices?.get(i)?.isPaid != true) {

                // Overdue once the day after the due date has started, for example due "01 March,
                // 2024" counts from midnight of 2 March.
                if (SimpleDateFormat("dd MMMM, yyyy").parse(Constants.alInvoices?.get(i)?.due_date).time + 24 * 60 * 60 * 1000 <= java.util.Date().time) {
                    overdue += Constants.alInvoices?.get(i)?.total!!.toFloat()
                }
            }

            total += Constants.alInvoices?.get(i)?.total!!.toFloat()
        }

        v?.findViewById<TextView>(R.id.tvOverdue)?.text = "${Constants.currencies?.get(Constants.business?.currency)} ${"%.2f".format(overdue)}"
        v?.findViewById<TextView>(R.id.tvAmount)?.text = "${Constants.currencies?.get(Constants.business?.currency)} ${"%.2f".format(total)}"

        // The same divider guard as in the custom report, since both methods reuse the same two
        // lists.
        v?.findViewById<RecyclerView>(R.id.rvReports)?.takeIf { it.itemDecorationCount == 0 }?.addItemDecoration(DividerItemDecoration(activity, DividerItemDecoration.VERTICAL))
        v?.findViewById<RecyclerView>(R.id.rvReports)?.adapter = ReportsAdapter(activity, alXAxis, alAmount)

        v?.findViewById<RecyclerView>(R.id.rvPaid)?.takeIf { it.itemDecorationCount == 0 }?.addItemDecoration(DividerItemDecoration(activity, DividerItemDecoration.VERTICAL))
        v?.findViewById<RecyclerView>(R.id.rvPaid)?.adapter = ReportsAdapter(activity, alXAxis, alPaidAmount)
    }

    /**
     * Position 1 shows the invoiced list and highlights its tab; any other value shows the paid
     * list.
     */
    private fun change(position: Int) {

        if (position == 1) {

            v?.findViewById<RecyclerView>(R.id.rvReports)?.visibility = View.VISIBLE
            v?.findViewById<RecyclerView>(R.id.rvPaid)?.visibility = View.GONE

            // Colors are read through the activity, which is asserted non-null here, so this must
            // run while the fragment is attached.
            v?.findViewById<TextView>(R.id.tvInvoice)?.setBackgroundColor(ContextCompat.getColor(activity!!.baseContext, R.color.colorPrimary))
            v?.findViewById<TextView>(R.id.tvPaid)?.setBackgroundColor(ContextCompat.getColor(activity!!.baseContext, R.color.grayLight))
        }
        else {

            v?.findViewById<RecyclerView>(R.id.rvReports)?.visibility = View.GONE
            v?.findViewById<RecyclerView>(R.id.rvPaid)?.visibility = View.VISIBLE

            v?.findViewById<TextView>(R.id.tvInvoice)?.setBackgroundColor(ContextCompat.getColor(activity!!.baseContext, R.color.grayLight))
            v?.findViewById<TextView>(R.id.tvPaid)?.setBackgroundColor(ContextCompat.getColor(activity!!.baseContext, R.color.colorPrimary))
        }
    }
}
