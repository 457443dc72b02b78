/*
 * Handles the download-URL lookup that follows an upload, reading the upload details from the
 * UploadSuccessListener that created it. The local file at the uploaded uri is deleted first,
 * whatever the outcome. For any shareAs value other than EMAIL or TEXT, success only hides the
 * loader.
 */
package com.ralnelio.invoice.ui

import android.content.Intent
import android.net.Uri

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.ralnelio.invoice.global.Constants

import java.io.File

internal class UploadCompleteListener(private val outer: UploadSuccessListener) : OnCompleteListener<Uri> {
    override fun onComplete(task: Task<Uri>) {
        File(outer.uri.path).delete()
        // A failed task hides the loader and shows the error.
        if (task.isSuccessful) {
            outer.activity.hideLoading()
            if (outer.shareAs == "EMAIL") {
                // Builds a storage media link from Constants.database, the user id and the
                // estimate number, using %2F as encoded separators; the estimate must be non-null
                // here.
                outer.activity.storeSendMail(("https://firebasestorage.googleapis.com/v0/b/YOUR_STORAGE_BUCKET/o/" + Constants.database + "%2F"  + Constants.USER_ID.toString() + "%2Finvoices%2F" + "Estimate " + outer.estimate!!.estimate_number + "%2F" + "Estimate " + outer.estimate!!.estimate_number + "?alt=media"), outer.estimate, outer.email, outer.uri)
            } else if (outer.shareAs == "TEXT") {
                val shareIntent = Intent()
                shareIntent.action = Intent.ACTION_SEND
                // The shared text is the download URL the task returned.
                shareIntent.putExtra(Intent.EXTRA_TEXT, (task.result).toString())
                shareIntent.type = "text/plain"
                outer.activity.startActivity(shareIntent)
            }
        } else {
            outer.activity.hideLoading()
            outer.activity.showToast(task.exception?.message.toString())
        }
    }
}
