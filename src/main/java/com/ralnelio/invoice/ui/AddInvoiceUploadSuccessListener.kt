/*
 * Reacts to a finished Firebase Storage upload by asking the same storage reference for its
 * download URL. It hands itself to DownloadUrlCompleteListener, so the activity, uri, shareAs,
 * invoice and email stored here go along with that request.
 */
package com.ralnelio.invoice.ui

import android.net.Uri
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.UploadTask
import com.ralnelio.invoice.modals.Invoice

class AddInvoiceUploadSuccessListener(
    val activity: AddInvoiceActivity,
    val storageReference: StorageReference,
    val uri: Uri,
    val shareAs: String?,
    val invoice: Invoice?,
    val email: String
) : OnSuccessListener<UploadTask.TaskSnapshot> {

    override fun onSuccess(taskSnapshot: UploadTask.TaskSnapshot) {
        // The snapshot is not used; the download URL is asked for only after the upload has
        // succeeded.
        storageReference.downloadUrl.addOnCompleteListener(
            DownloadUrlCompleteListener(this)
        )
    }
}
