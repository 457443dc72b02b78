/*
 * Lists clients for picking on an invoice, with row 0 reserved as an "Add New" entry marked with a
 * plus sign. Every other row shows the client's name and its first character. Tapping one of those
 * rows writes the name into the tvSelectedClient1 TextView of the hosting AddInvoiceActivity. The
 * count equals list_clients.size, so the client at index 0 is never displayed.
 */
package com.ralnelio.invoice.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ralnelio.invoice.R
import com.ralnelio.invoice.modals.Client
import com.ralnelio.invoice.ui.AddInvoiceActivity

class ClientsAdapter(
    val context: Context?,
    val list_clients: ArrayList<Client>,
    val list_clients_ids: ArrayList<String>
) : RecyclerView.Adapter<ClientsAdapter.MyViewHolder>() {

    /**
     * Both TextViews are looked up once per holder, so binding only has to set text.
     */
    class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvCLientName = itemView.findViewById(R.id.tvCLientName) as TextView
        var tvClientAlphabet = itemView.findViewById(R.id.tvClientAlphabet) as TextView
    }


    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // Position 0 always binds as the Add New row, whatever list_clients holds at that index.
        if(position==0){
            holder.tvCLientName.text="Add New"
            holder.tvClientAlphabet.text="+"

            holder.itemView.setOnClickListener {
            }
        }
        else {
            holder.tvCLientName.text = list_clients[position].name
            // The badge shows the first character of the name, so a client named "Zed" gets "Z".
            holder.tvClientAlphabet.text = list_clients[position].name[0].toString()

            // The handler writes straight into the activity's layout, so this works only when
            // context is an AddInvoiceActivity whose layout contains tvSelectedClient1.
            holder.itemView.setOnClickListener {
                (context as AddInvoiceActivity).findViewById<TextView>(R.id.tvSelectedClient1).text =
                    list_clients[position].name
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_client, parent, false)
        return MyViewHolder(v)
    }

    override fun getItemCount(): Int {
        return list_clients.size
    }

}
