/*
 * Displays invoices in a RecyclerView, one row per invoice, using the shared invoice row layout.
 * onBindViewHolder reads the invoice at each position from list_invoices. A tap sends that invoice
 * as Gson JSON, together with its id from list_invoices_ids at the same index, to
 * AddInvoiceActivity. Because rows and ids are paired only by position, both lists must be kept in
 * matching order.
 */
package com.ralnelio.invoice.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.ralnelio.invoice.R
import com.ralnelio.invoice.global.Constants
import com.ralnelio.invoice.modals.Invoice
import com.ralnelio.invoice.ui.AddInvoiceActivity

class InvoicesListAdapter(
    val context: Context?,
    val list_invoices: ArrayList<Invoice>?,
    val list_invoices_ids: ArrayList<String>?
) : RecyclerView.Adapter<InvoicesListAdapter.MyViewHolder>() {

    class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.item_invoice_list, parent, false)
        return MyViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        // A null invoices list produces zero rows.
        return list_invoices?.size ?: 0
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        holder.itemView.findViewById<TextView>(R.id.tvClientName).text =
            list_invoices?.get(position)?.client?.name ?: "No Client"

        // The letter badge comes from the client name's first character. It stays empty when there
        // is no client or no name.
        holder.itemView.findViewById<TextView>(R.id.tvClientAlphabet).text =
            list_invoices?.get(position)?.client?.name?.get(0)?.toString()

        // The prefix comes from the currencies map keyed by the business currency. It falls back
        // to an empty string, so the total still shows after a leading space.
        holder.itemView.findViewById<TextView>(R.id.tvPrice).text =
            "${Constants.currencies?.get(Constants.business?.currency) ?: ""} ${list_invoices?.get(position)?.total}"

        holder.itemView.findViewById<TextView>(R.id.tvInvoice).text =
            "Invoice ${list_invoices?.get(position)?.invoice_number}"

        holder.itemView.findViewById<TextView>(R.id.tvDate).text =
            list_invoices?.get(position)?.invoice_date

        holder.itemView.setOnClickListener {
            val intent = Intent(context, AddInvoiceActivity::class.java)
            // The invoice crosses to the next screen as a JSON string, and its id travels
            // separately because the id is looked up from the parallel id list.
            intent.putExtra("invoiceGson", Gson().toJson(list_invoices?.get(position)))
            intent.putExtra("invoiceID", list_invoices_ids?.get(position))
            context?.startActivity(intent)
        }
    }
}
