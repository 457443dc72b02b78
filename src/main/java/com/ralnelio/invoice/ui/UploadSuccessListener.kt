/*
 * Runs after an upload finishes and asks the storage reference for its download URL, passing
 * itself to UploadCompleteListener. That listener reads the activity, uri, share mode, estimate
 * and email stored here.
 */
package com.ralnelio.invoice.ui

import android.net.Uri

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.UploadTask
import com.ralnelio.invoice.modals.Estimate

internal class UploadSuccessListener(val activity: AddEstimateActivity, private val storageReference: StorageReference, val uri: Uri, val shareAs: String, val estimate: Estimate?, val email: String) : OnSuccessListener<UploadTask.TaskSnapshot?> {
    override fun onSuccess(taskSnapshot: UploadTask.TaskSnapshot?) {
        storageReference.downloadUrl.addOnCompleteListener(UploadCompleteListener(this))
    }
}
