/*
 * Checks that a client and at least one item are chosen, then gathers the form's values into an
 * Invoice and writes it to the Firestore invoices collection. Most values are the text shown on
 * screen. With both an invoice ID and serialized invoice present, set overwrites that document and
 * reports to SaveSuccessListener or SaveFailureListener. Otherwise add creates a new document and
 * reports to the SaveReference listeners. Loading is shown before the write, and each of those
 * four listeners hides it.
 */
package com.ralnelio.invoice.ui

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView

import com.ralnelio.invoice.R
import com.ralnelio.invoice.global.Constants
import com.ralnelio.invoice.modals.Invoice

class SaveInvoiceClickListener(
    val activity: AddInvoiceActivity,
    private val invoiceGson: String?,
    private val invoiceID: String?
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Client, items, item counts and attachments are read from class-level state on
        // AddInvoiceActivity, not from this listener or the activity instance.
        if (AddInvoiceActivity.selectedClient != null) {
            if (AddInvoiceActivity.selectedItems.size != 0) {

                // Loading is shown only after both checks pass, so the toast branches never leave
                // it visible.
                activity.showLoading()

                val invoiceNumber = activity.invoice_number
                val date = activity.findViewById<TextView>(R.id.tvDate).text.toString()
                val due = activity.findViewById<TextView>(R.id.tvDue).text.toString()

                val currencyCode = Constants.business?.currency
                // Subtotal, tax and total are saved as the displayed text, formatting included,
                // while discount comes from the activity's own field.
                val subTotal = activity.findViewById<TextView>(R.id.tvSubtotal).text.toString()
                val discount = activity.discount.toString()
                val tax = activity.findViewById<TextView>(R.id.tvTax).text.toString()
                val total = activity.findViewById<TextView>(R.id.tvTotal).text.toString()
                val notes = activity.findViewById<EditText>(R.id.etNotes).text.toString()
                val selectedItems = AddInvoiceActivity.selectedItems
                val selectedItemsCount = AddInvoiceActivity.selectedItemsCounts
                val isPaid = activity.isPaid
                val selectedClient = AddInvoiceActivity.selectedClient
                val isbank = activity.findViewById<CheckBox>(R.id.cbBank).isChecked
                val ischeque = activity.findViewById<CheckBox>(R.id.cbCheque).isChecked
                val ispaypal = activity.findViewById<CheckBox>(R.id.cbPaypal).isChecked
                val terms = activity.findViewById<EditText>(R.id.etTerms).text.toString()
                val attachments = AddInvoiceActivity.selectedAttachments

                var invoice = Invoice(
                    invoiceNumber,
                    date, due, currencyCode, subTotal, discount, tax, total, notes,
                    selectedItems, selectedItemsCount, isPaid, selectedClient, isbank,
                    ischeque, ispaypal, terms, attachments
                )

                // Editing an existing invoice overwrites it; otherwise a new one is added
                if (invoiceGson != null && invoiceID != null) {
                    // set replaces the whole document with this ID, so fields not present in the
                    // new Invoice are dropped.
                    Constants.firebaseFirestore?.collection("invoices")?.document(invoiceID)
                        ?.set(invoice)
                        ?.addOnSuccessListener(SaveSuccessListener(activity))
                        ?.addOnFailureListener(SaveFailureListener(activity))
                } else {
                    // add lets Firestore generate a new document ID, and the success listener
                    // receives its DocumentReference.
                    Constants.firebaseFirestore?.collection("invoices")?.add(invoice)
                        ?.addOnSuccessListener(SaveReferenceSuccessListener(activity))
                        ?.addOnFailureListener(SaveReferenceFailureListener(activity))
                }
            } else {
                activity.showToast("Select Atleat 1 Item")
            }
        } else {
            activity.showToast("Select Client")
        }
    }

}
