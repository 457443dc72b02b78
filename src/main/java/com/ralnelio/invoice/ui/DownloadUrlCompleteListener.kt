/*
 * Finishes an invoice share once Storage answers the download-URL request, using the state held by
 * the AddInvoiceUploadSuccessListener it wraps. The local file at callback.uri is deleted first,
 * whatever the result. On success the loading dialog is hidden and the invoice is either mailed
 * through storeSendMail or sent as text with the returned URL. On failure the exception message is
 * shown as a toast.
 */
package com.ralnelio.invoice.ui

import android.content.Intent
import android.net.Uri
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.ralnelio.invoice.global.Constants
import java.io.File

class DownloadUrlCompleteListener (private val callback: AddInvoiceUploadSuccessListener) :OnCompleteListener<Uri>{
    override fun onComplete(task: Task<Uri>) {
        val file = File(callback.uri.path)
        file.delete()
        if (task.isSuccessful) {
            callback.activity.hideLoading()
            // Any other shareAs value only hides the loading dialog.
            if (callback.shareAs == "EMAIL") {
                callback.activity.storeSendMail(
                    "https://firebasestorage.googleapis.com/v0/b/YOUR_STORAGE_BUCKET/o/${Constants.database}%2F${Constants.USER_ID}%2Finvoices%2F" +
                            "Invoice ${callback.invoice!!.invoice_number}%2FInvoice ${callback.invoice!!.invoice_number}?alt=media",
                    callback.invoice,
                    callback.email,
                    callback.uri
                )
            } else if (callback.shareAs == "TEXT") {
                val sendIntent = Intent()
                sendIntent.action = Intent.ACTION_SEND
                sendIntent.putExtra(Intent.EXTRA_TEXT, task.result.toString())
                sendIntent.type = "text/plain"
                callback.activity.startActivity(sendIntent)
            }
        } else {
            callback.activity.hideLoading()
            callback.activity.showToast(task.exception?.message.toString())
        }
    }
}
