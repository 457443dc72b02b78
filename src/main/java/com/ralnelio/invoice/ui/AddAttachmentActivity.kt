/*
 * Lets the user add, replace or delete one image attachment with a description in a shared list
 * that belongs to either AddInvoiceActivity or AddEstimateActivity. The "from" extra picks the
 * list. If the caller sets the companion selectedAttachment before launching, the screen is in
 * edit mode: it shows the current image and the delete button, and Done overwrites the item at the
 * "position" extra. Otherwise Done appends a new item. An image goes through updateImage, then the
 * permission check, the gallery and onActivityResult, and finally uploadPhoto, which stores the
 * Firebase Storage download URL in imageURL. onDestroy clears selectedAttachment.
 */
package com.ralnelio.invoice.ui

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import androidx.core.app.ActivityCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.ralnelio.invoice.R
import com.ralnelio.invoice.global.BaseActivity
import com.ralnelio.invoice.global.Constants
import com.ralnelio.invoice.modals.Attachment
import kotlinx.android.synthetic.main.activity_add_attachment.*

class AddAttachmentActivity : BaseActivity() {

    // Stays empty until an upload succeeds or edit mode prefills it; Done refuses an empty value.
    var imageURL: String = ""
    // "invoice" selects the invoice list; any other value selects the estimate list.
    var from: String = ""

    companion object {
        /**
         * Static and shared with the launching screen; a non-null value puts this screen in edit
         * mode.
         */
        var selectedAttachment: Attachment? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_attachment)

        supportActionBar?.hide()
        // The extra is required; the !! throws if the caller did not supply it.
        from = intent.getStringExtra("from")!!

        // The delete button is only made visible in edit mode, so "position" is the index of the
        // item being edited; it defaults to 0 when absent.
        ivDelete.setOnClickListener {
            if (from == "invoice")
                AddInvoiceActivity.selectedAttachments.removeAt(
                    intent.getIntExtra("position",0)
                )
            else
                AddEstimateActivity.selectedAttachments.removeAt(
                    intent.getIntExtra("position",0)
                )
            finish()
        }

        if (selectedAttachment != null) {
            ivDelete.visibility = View.VISIBLE
            ivAdd.visibility = View.GONE
            ivImage.visibility = View.VISIBLE
            // Both listener callbacks only hide the loader and return false, so Glide still
            // applies the loaded image or its error handling itself.
            Glide.with(this@AddAttachmentActivity)
                .load(selectedAttachment?.attachmentPath)
                .listener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>?,
                        isFirstResource: Boolean
                    ): Boolean {
                        hideLoading()
                        return false
                    }

                    override fun onResourceReady(
                        resource: Drawable?,
                        model: Any?,
                        target: Target<Drawable>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean
                    ): Boolean {
                        hideLoading()
                        return false
                    }
                })
                .into(ivImage)
            etDescription.setText(selectedAttachment?.attchmentName.toString())
            // Prefilled so the user can press Done in edit mode without uploading again.
            imageURL = selectedAttachment?.attachmentPath.toString()
            tvDone.setOnClickListener {
                // Checks the image first and then the description, so only one problem is reported
                // per tap.
                if (imageURL.trim().isEmpty()){
                    showToast("Select Image")
                    return@setOnClickListener
                }

                if (etDescription.text.toString().trim().isEmpty()){
                    etDescription.error = "Description required!"
                    etDescription.requestFocus()
                    return@setOnClickListener
                }

                if (from == "invoice"){
                    // Replaces the item in place, which keeps its order in the list.
                    AddInvoiceActivity.selectedAttachments[intent.getIntExtra("position",0)] = Attachment(
                        imageURL,
                        etDescription.text.toString().trim()
                    )
                } else{
                    AddEstimateActivity.selectedAttachments[intent.getIntExtra("position",0)] = Attachment(
                        imageURL,
                        etDescription.text.toString().trim()
                    )
                }
                finish()
            }
        }else{
            tvDone.setOnClickListener {
                if (imageURL.trim().isEmpty()){
                    showToast("Select Image")
                    return@setOnClickListener
                }

                if (etDescription.text.toString().trim().isEmpty()){
                    etDescription.error = "Description required!"
                    etDescription.requestFocus()
                    return@setOnClickListener
                }

                // Appends the new attachment to the end of the selected list.
                if (from == "invoice")
                    AddInvoiceActivity.selectedAttachments.add(
                        Attachment(imageURL, etDescription.text.toString().trim())
                    )
                else
                    AddEstimateActivity.selectedAttachments.add(
                        Attachment(imageURL, etDescription.text.toString().trim())
                    )
                finish()
            }
        }

        ivBack.setOnClickListener {
            onBackPressed()
        }

        // Tapping either the add icon or the current image starts the same flow, so picking again
        // replaces the image.
        ivAdd.setOnClickListener {
            updateImage()
        }
        ivImage.setOnClickListener {
            updateImage()
        }

    }

    private fun updateImage() {
        // When offline, Retry calls this method again and rechecks the network; Cancel just
        // dismisses the dialog.
        if (!isNetworkConnected()){
            noInternetAlertBuilder().setPositiveButton(getString(R.string.retry),object : DialogInterface.OnClickListener{
                override fun onClick(dialogInterface: DialogInterface, i: Int) {
                    updateImage()
                }
            }).setNegativeButton(getString(R.string.cancel),object : DialogInterface.OnClickListener{
                override fun onClick(dialogInterface: DialogInterface, i: Int) {

                }
            }).create().show()
            return
        }
        // The permission array is spread into the vararg parameter.
        if (hasPermissions(this, *Constants.STORAGE_PERMISSION)) {
            openGallery()
        } else {
            ActivityCompat.requestPermissions(
                this,
                Constants.STORAGE_PERMISSION,
                Constants.STORAGE_PERMISSION_REQUEST_CODE
            )
        }
    }

    private fun openGallery() {
        val photoIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        startActivityForResult(
            Intent.createChooser(photoIntent, "Select Picture"),
            Constants.PICK_IMAGE_REQUEST_CODE
        )
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        var permission = true
        for (i in permissions.indices) {
            // A single denied permission keeps the gallery closed.
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                permission = false
            }
        }
        // The gallery opens only for this request code when no permission in the result was
        // denied.
        if (requestCode == Constants.STORAGE_PERMISSION_REQUEST_CODE && permission) {
            openGallery()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick or a result without data is ignored.
        if (requestCode == Constants.PICK_IMAGE_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null)
            uploadPhoto(data)
    }

    private fun uploadPhoto(data: Intent) {
        showLoading()
        // The name uses whole seconds, so for example 1234567 ms gives "attachment1234".
        val imageRef = Constants.firebaseStorageReference?.child("attachments")
            ?.child("attachment" + System.currentTimeMillis() / 1000)


        // Uploads the picked URI and then asks for its download URL; only when that second step
        // succeeds are imageURL set and the add icon hidden. The preview shows the local URI, not
        // the remote file.
        imageRef?.putFile(data.data!!)?.addOnSuccessListener { logo ->
            imageRef.downloadUrl.addOnCompleteListener(object : OnCompleteListener<Uri> {
                override fun onComplete(task: Task<Uri>) {

                    hideLoading()
                    if (task.isSuccessful) {
                        imageURL = task.result.toString()
                        ivAdd.visibility = View.GONE
                        ivImage.setImageURI(data.data)
                    } else {
                        showToast(task.exception?.message.toString())

                    }

                }

            })
        }
            ?.addOnFailureListener {
                hideLoading()
                showToast(it.message.toString())
            }
            ?.addOnProgressListener {
                // Percent of bytes sent; for example, 512 of 2048 bytes gives 25.0, which shows as
                // "Uploading 25 %".
                val progress: Float = it.bytesTransferred * 100f / it.totalByteCount
                progressDialog?.setMessage("Uploading ${Math.round(progress)} %")
            }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing the static field means a later launch that does not set it starts in add mode.
        selectedAttachment = null
    }
}
