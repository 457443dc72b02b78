/*
 * Lists catalogue items and changes what a tap does depending on the from mode. In "getItems" mode
 * a tap opens the item for editing in UpdateItemActivity, passing its JSON and its id at the same
 * index. In "pickItem" mode the tapped item is first checked against
 * AddInvoiceActivity.selectedItems. It is then handed back through AddItemActivity.selectedItem,
 * and the hosting activity is closed. Any other mode value leaves rows unresponsive to taps.
 */
package com.ralnelio.invoice.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.ralnelio.invoice.R
import com.ralnelio.invoice.global.Constants
import com.ralnelio.invoice.modals.Item
import com.ralnelio.invoice.ui.AddInvoiceActivity
import com.ralnelio.invoice.ui.AddItemActivity
import com.ralnelio.invoice.ui.UpdateItemActivity

class ItemsListAdapter(
    val context: Context?,
    val list_items: ArrayList<Item>,
    val list_items_ids: ArrayList<String>,
    val from: String
) : RecyclerView.Adapter<ItemsListAdapter.MyViewHolder>() {

    class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.item_items_list, parent, false)
        return MyViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return list_items.size
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val itemName = list_items[position].name
        holder.itemView.findViewById<TextView>(R.id.tvItemAlphabet).text =
            itemName?.get(0)?.toString() ?: ""

        holder.itemView.findViewById<TextView>(R.id.tvItemName).text = itemName
        holder.itemView.findViewById<TextView>(R.id.tvDescription).text =
            list_items[position].description

        // There is no fallback here, so when no currency symbol is found the template prints
        // "null" before the cost.
        holder.itemView.findViewById<TextView>(R.id.tvPrice).text =
            "${Constants.currencies?.get(Constants.business?.currency)} ${list_items[position].cost}"

        holder.itemView.setOnClickListener {
            // Only the exact strings "getItems" and "pickItem" select a behaviour.
            if (from == "getItems") {
                val intent = Intent(context, UpdateItemActivity::class.java)
                intent.putExtra("itemGson", Gson().toJson(list_items[position]))
                intent.putExtra("itemID", list_items_ids[position])
                context?.startActivity(intent)
            } else if (from == "pickItem") {
                // Duplicate picks are refused with a toast, and the shared selection is left
                // unchanged.
                if (isContain(list_items[position], AddInvoiceActivity.selectedItems)) {
                    Toast.makeText(context, "Already Added", Toast.LENGTH_LONG).show()
                } else {
                    // The choice is returned through a static field that the calling screen can
                    // read after this activity finishes. The cast requires the adapter's context
                    // to be an Activity.
                    AddItemActivity.selectedItem = list_items[position]
                    (context as Activity).finish()
                }

            }
        }
    }

    /**
     * Two items match when their Gson JSON strings are equal, which means every serialized field
     * matches, not identity or id. The loop keeps scanning after a match, and an empty list
     * returns false.
     */
    fun isContain(item: Item, items: ArrayList<Item>): Boolean {
        var isEqual = false
        for (i in items.indices) {
            if (Gson().toJson(item) == Gson().toJson(items[i])) {
                //This items contains the same item
                isEqual = true
            }
        }
        return isEqual
    }
}
