/*
 * Displays estimates in a RecyclerView, one row per estimate, using the same row layout as
 * invoices. onCreateViewHolder inflates a row, and onBindViewHolder fills it from the estimate at
 * that position in list_estimates. Tapping a row turns that estimate into JSON with Gson and opens
 * AddEstimateActivity with it and the id at the same index in list_estimates_ids. Both lists
 * therefore have to stay in the same order and length.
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
import com.ralnelio.invoice.modals.Estimate
import com.ralnelio.invoice.ui.AddEstimateActivity

class EstimatesListAdapter(
    val context: Context?,
    val list_estimates: ArrayList<Estimate>?,
    val list_estimates_ids: ArrayList<String>?
) : RecyclerView.Adapter<EstimatesListAdapter.MyViewHolder>() {

    class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.item_invoice_list, parent, false)
        return MyViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        // A null estimates list shows an empty list with zero rows instead of throwing.
        return list_estimates?.size ?: 0
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        holder.itemView.findViewById<TextView>(R.id.tvClientName).text =
            list_estimates?.get(position)?.client?.name ?: "No Client"

        // The badge takes the first character of the client name, so "Acme" shows "A". A null
        // client or name leaves the badge blank.
        holder.itemView.findViewById<TextView>(R.id.tvClientAlphabet).text =
            list_estimates?.get(position)?.client?.name?.get(0)?.toString()

        // The currency symbol is looked up from the business currency code. If the map, the code
        // or the entry is missing, the prefix becomes blank, giving for example " 250.0".
        holder.itemView.findViewById<TextView>(R.id.tvPrice).text =
            "${Constants.currencies?.get(Constants.business?.currency) ?: ""} ${list_estimates?.get(position)?.total}"

        holder.itemView.findViewById<TextView>(R.id.tvInvoice).text =
            "Estimate ${list_estimates?.get(position)?.estimate_number}"

        holder.itemView.findViewById<TextView>(R.id.tvDate).text =
            list_estimates?.get(position)?.estimate_date

        holder.itemView.setOnClickListener {
            val intent = Intent(context, AddEstimateActivity::class.java)
            // The whole estimate is passed as JSON text under "estimateGson", and the id travels
            // separately under "estimateID".
            intent.putExtra("estimateGson", Gson().toJson(list_estimates?.get(position)))
            intent.putExtra("estimateID", list_estimates_ids?.get(position))
            context?.startActivity(intent)
        }
    }
}
