/*
 * Displays a report as rows pairing a month label with an amount string, both already formatted by
 * the caller.
 */
package com.ralnelio.invoice.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralnelio.invoice.R

class ReportsAdapter(
    val context: Context?,
    val list_months: ArrayList<String>,
    val list_amounts: ArrayList<String>
) : RecyclerView.Adapter<ReportsAdapter.MyViewHolder>() {

    class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_reports, parent, false)
        return MyViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        // Only list_months sets the row count. list_amounts is read at the same index, so it needs
        // at least as many entries.
        return list_months.size
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        holder.itemView.findViewById<TextView>(R.id.tvMonth).text = list_months[position]
        holder.itemView.findViewById<TextView>(R.id.tvAmount).text = list_amounts[position]
    }
}
