/*
 * Lists clients with their name, email and initial letter, and acts on a tap according to from.
 * With "view", the client is turned into JSON with Gson and sent, together with its id, to
 * UpdateClientActivity. With any other value, the client is stored in the static
 * AddClientActivity.selectedClient and the hosting Activity finishes. list_clients and
 * list_clients_ids are paired by index, so the id at a position must belong to the client at the
 * same position.
 */
package com.ralnelio.invoice.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.ralnelio.invoice.R
import com.ralnelio.invoice.modals.Client
import com.ralnelio.invoice.ui.AddClientActivity
import com.ralnelio.invoice.ui.UpdateClientActivity

class ClientsListAdapter(val context: Context?, val list_clients: ArrayList<Client>?, val list_clients_ids: ArrayList<String>?, val from: String) : RecyclerView.Adapter<ClientsListAdapter.MyViewHolder>(){
    class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvClientName = itemView.findViewById(R.id.tvClientName) as TextView
        var tvClientEmail = itemView.findViewById(R.id.tvEmail) as TextView
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        // The ?. chain binds null text when the list or the client is null, instead of throwing.
        holder.tvClientName.text=list_clients?.get(position)?.name

        holder.tvClientEmail.text=list_clients?.get(position)?.email

        // A client named "Zed" gets the badge "Z", and a null client or name leaves the badge text
        // null.
        holder.itemView.findViewById<TextView>(R.id.tvClientAlphabet).text=list_clients?.get(position)?.name?.get(0)?.toString()

        holder.itemView.setOnClickListener{
            if(from=="view") {
                val intent = Intent(context, UpdateClientActivity::class.java)

                val gson = Gson()
                // The client goes in as a JSON string under clientGson, next to its id under
                // clientID.
                intent.putExtra("clientGson", gson.toJson(list_clients?.get(position)))
                intent.putExtra("clientID", list_clients_ids?.get(position))

                context?.startActivity(intent)
            }
            else{
                // The choice is passed back only through this static field, not through a result
                // intent, and finish() requires context to be an Activity.
                AddClientActivity.selectedClient = list_clients?.get(position)
                (context as Activity).finish()
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_clients_list, parent, false)
        return MyViewHolder(v)
    }

    override fun getItemCount(): Int {
        // A null list yields 0 rows, so onBindViewHolder is never called for it.
        return list_clients?.size ?: 0
    }
}
