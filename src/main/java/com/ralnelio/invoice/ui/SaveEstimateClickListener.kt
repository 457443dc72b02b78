/*
 * Checks the estimate screen and saves it to the Firestore "estimates" collection. A click needs a
 * selected client and at least one item. It then shows loading and builds an Estimate from the
 * activity's companion selections and its on-screen text. A new document is added through the Add
 * listeners, or an existing one is overwritten through the Save listeners. Those listeners use
 * this object's activity field to hide loading, show errors or finish.
 */
package com.ralnelio.invoice.ui

import android.view.View
import android.widget.EditText
import android.widget.TextView

import com.ralnelio.invoice.R
import com.ralnelio.invoice.global.Constants
import com.ralnelio.invoice.modals.Estimate
import com.ralnelio.invoice.ui.AddEstimateActivity.Companion.selectedAttachments
import com.ralnelio.invoice.ui.AddEstimateActivity.Companion.selectedClient
import com.ralnelio.invoice.ui.AddEstimateActivity.Companion.selectedItems
import com.ralnelio.invoice.ui.AddEstimateActivity.Companion.selectedItemsCounts

import java.util.ArrayList

class SaveEstimateClickListener(
    val activity: AddEstimateActivity,
    private val estimateGson: String?,
    private val estimateID: String?
) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (selectedClient == null) {
            activity.showToast("Select Client")
        } else if (selectedItems.size == 0) {
            activity.showToast("Select Atleat 1 Item")
        } else {
            activity.showLoading()
            val listUnits = ArrayList<String>()

            // One count is copied per selected item by index, so selectedItemsCounts needs at
            // least as many entries as selectedItems; with 3 items, indices 0 to 2 are read.
            for (i in 0..selectedItems.size - 1) {
                listUnits.add(selectedItemsCounts.get(i))
            }

            val estimateNumber = activity.estimate_number
            // Date, subtotal, tax and total are taken as the text currently shown, not recomputed
            // here.
            val date = activity.findViewById<TextView>(R.id.tvDate).text.toString()
            val currency = Constants.business?.currency
            val subTotal = activity.findViewById<TextView>(R.id.tvSubtotal).text.toString()
            val discount = activity.discount.toString()
            val tax = activity.findViewById<TextView>(R.id.tvTax).text.toString()
            val total = activity.findViewById<TextView>(R.id.tvTotal).text.toString()
            val notes = activity.findViewById<EditText>(R.id.etNotes).text.toString()
            val items = selectedItems
            val client = selectedClient
            val terms = activity.findViewById<EditText>(R.id.etTerms).text.toString()
            val isOpen = activity.isOpen
            val attachments = selectedAttachments

            val estimate = Estimate(
                estimateNumber,
                date,
                currency,
                subTotal,
                discount,
                tax,
                total,
                notes,
                items,
                listUnits,
                client,
                terms,
                isOpen,
                attachments
            )

            // An update needs both estimateGson and estimateID; if either is null, a new document
            // is added instead.
            if (estimateGson == null || estimateID == null) {
                // If firebaseFirestore is null, the safe calls skip the write and neither listener
                // runs.
                Constants.firebaseFirestore?.collection("estimates")
                    ?.add(estimate)?.addOnSuccessListener(
                        AddEstimateSuccessListener(
                            this
                        )
                    )
                    ?.addOnFailureListener(AddEstimateFailureListener(this))
            } else {
                // set without merge options replaces the whole document under estimateID.
                Constants.firebaseFirestore?.collection("estimates")
                    ?.document(estimateID)?.set(estimate)?.addOnSuccessListener(
                        SaveEstimateSuccessListener(this)
                    )
                    ?.addOnFailureListener(SaveEstimateFailureListener(this))
            }
        }
    }

}
