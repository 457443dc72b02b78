/*
 * Shows each Attachment as a row with a thumbnail loaded by Glide and the attachment's name, and
 * opens AddAttachmentActivity when a row is tapped. The tapped Attachment is handed over through
 * the static AddAttachmentActivity.selectedAttachment field. The row position and the from tag go
 * along as intent extras. The from tag also decides whether the context is cast to
 * AddInvoiceActivity or AddEstimateActivity to launch the screen.
 */
package com.ralnelio.invoice.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.ralnelio.invoice.R
import com.ralnelio.invoice.modals.Attachment
import com.ralnelio.invoice.ui.AddAttachmentActivity
import com.ralnelio.invoice.ui.AddEstimateActivity
import com.ralnelio.invoice.ui.AddInvoiceActivity

class AttachmentsListAdapter(val context: Context?, val attachments: ArrayList<Attachment>, val from: String):RecyclerView.Adapter<AttachmentsListAdapter.MyViewHolder>(){
    class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        /**
         * The drawable placeholder shows until the image at attachmentPath loads, and centerCrop
         * scales the image to fill the view bounds.
         */
        Glide.with(context!!)
            .load(attachments[position].attachmentPath)
            .centerCrop()
            .placeholder(R.drawable.ic_photo_black_24dp)
            .into(holder.itemView.findViewById<ImageView>(R.id.ivAttachment))

        holder.itemView.findViewById<TextView>(R.id.tvAttachmentName).text= attachments[position].attchmentName

        holder.itemView.setOnClickListener {
            // The static field is set before the activity starts, so the opened screen finds the
            // Attachment already in place, and the position extra identifies which entry of the
            // list it came from.
            AddAttachmentActivity.selectedAttachment = attachments[position]
            val intent = Intent(context, AddAttachmentActivity::class.java)
            intent.putExtra("position", position)
            intent.putExtra("from", from)
            // Any from value other than "invoice" takes the estimate branch, so the context must
            // then be an AddEstimateActivity or the cast throws ClassCastException.
            if(from=="invoice"){
                (context as AddInvoiceActivity).startActivity(intent)
            }
            else{
                (context as AddEstimateActivity).startActivity(intent)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself, while parent still
        // supplies the layout params.
        val v= LayoutInflater.from(parent.context).inflate(R.layout.item_attachment_list,parent,false)
        return MyViewHolder(v)
    }

    override fun getItemCount(): Int {
        return attachments.size
    }
}
