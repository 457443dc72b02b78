/*
 * Shows each Tax as a row with its name, percentage and a delete icon, and carries out deletes
 * through the hosting TaxesActivity. While offline, a delete offers a retry dialog. Otherwise it
 * removes the tax from the activity's listTaxes and writes the remaining list to the business
 * details document in Firestore. If the write fails, the tax is put back. The loading dialog
 * covers the write, and the activity's name list is refreshed on both outcomes.
 */
package com.ralnelio.invoice.adapter

import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.ralnelio.invoice.R
import com.ralnelio.invoice.global.Constants
import com.ralnelio.invoice.modals.Tax
import com.ralnelio.invoice.ui.TaxesActivity

import kotlinx.android.synthetic.main.item_tax.view.*

class TaxesAdapter(
    val context : Context?,
    val list_taxes : ArrayList<Tax>?
) : RecyclerView.Adapter<TaxesAdapter.MyViewHolder>(){

    class MyViewHolder(itemView: View): RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_tax,parent,false))
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // A null list or null element leaves the text null.
        holder.itemView.tvTaxName.text = list_taxes?.get(position)?.tax_name
        holder.itemView.tvTaxPercentage.text = list_taxes?.get(position)?.tax_percentage
        holder.itemView.ivDelete.setOnClickListener {
            deleteTax(list_taxes?.get(position))
        }
    }

    private fun deleteTax(tax: Tax?) {
        // The context must be a TaxesActivity, or this cast throws; after it, context is
        // smart-cast for the rest of the method.
        if (!(context as TaxesActivity).isNetworkConnected()){
            context.noInternetAlertBuilder().setPositiveButton(
                context.getString(R.string.retry)){ _: DialogInterface, _: Int ->
                deleteTax(tax)
            }.setNegativeButton(
                context.getString(R.string.cancel)){ _: DialogInterface, _: Int ->

            }.create().show()
            return
        }

        context.listTaxes?.remove(tax)
        val hashMap = HashMap<String,Any>()
        // The Firestore field is overwritten with the whole remaining list, not just the removed
        // entry, and listTaxes must be non-null here.
        hashMap["listTaxes"] = context.listTaxes!!

        context.showLoading()
        Constants.firebaseFirestore?.collection(Constants.BUSINESS)?.document(Constants.BUSINESS_DETAILS)
            ?.update(hashMap)?.addOnCompleteListener {
                context.hideLoading()

                if (!it.isSuccessful){
                    // On failure the tax is appended at the end, so its former position is not
                    // restored.
                    context.listTaxes?.add(tax!!)
                    context.showToast(it.exception?.message.toString())
                    context.updateNamesList()
                    return@addOnCompleteListener
                }

                notifyDataSetChanged()
                context.showToast("Deleted Successfully")
                context.updateNamesList()
            }
    }

    override fun getItemCount(): Int {
        return list_taxes?.size ?: 0
    }
}
