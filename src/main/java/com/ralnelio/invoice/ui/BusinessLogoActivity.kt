/*
 * Shows the business logo and lets the user replace it with an image picked from the device
 * gallery. It first loads the stored logo URL from business into ivBusinessLogo. A tap on ivEdit
 * starts the update path: a network check, then a storage permission check or request, then the
 * gallery chooser. The picked image comes back through onActivityResult and goes to uploadPhoto.
 * That method uploads the file to Firebase Storage, reads its download URL and writes it into the
 * Firestore business document. The two request codes from Constants tie each system callback back
 * to its step, and showLoading is matched by hideLoading in every finishing callback.
 */
package com.ralnelio.invoice.ui

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.provider.MediaStore
import androidx.core.app.ActivityCompat
import com.bogdwellers.pinchtozoom.ImageMatrixTouchHandler
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.ralnelio.invoice.R
import com.ralnelio.invoice.global.BaseActivity
import com.ralnelio.invoice.global.Constants.PICK_IMAGE_REQUEST_CODE
import com.ralnelio.invoice.global.Constants.STORAGE_PERMISSION
import com.ralnelio.invoice.global.Constants.STORAGE_PERMISSION_REQUEST_CODE
import com.ralnelio.invoice.global.Constants.business
import com.ralnelio.invoice.global.Constants.firebaseFirestore
import com.ralnelio.invoice.global.Constants.firebaseStorageReference
import kotlinx.android.synthetic.main.activity_business_logo.*

class BusinessLogoActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_business_logo)
        supportActionBar?.hide()

        // getBusinessLogo runs each time the activity is created, so the logo is reloaded after a
        // recreation too.
        ivBack.setOnClickListener { onBackPressed() }
        getBusinessLogo()
        tvTitle.text = "Business Logo"
        ivEdit.setOnClickListener {
            updateLogo()
        }

        // Touch gestures on the logo go to ImageMatrixTouchHandler from the pinchtozoom library,
        // so the user can zoom the shown image.
        ivBusinessLogo.setOnTouchListener(ImageMatrixTouchHandler(this))
    }

    // When offline, Retry calls this method again and runs the same checks, while Cancel only
    // closes the dialog. When online, the gallery opens at once if the permissions are already
    // held; otherwise the flow continues in onRequestPermissionsResult.
    private fun updateLogo() {
        if (!isNetworkConnected()) {
            noInternetAlertBuilder()
                .setPositiveButton(getString(R.string.retry)) { dialog, _ ->
                    updateLogo()
                }
                .setNegativeButton(getString(R.string.cancel)) { _, _ ->

                }
                .create()
                .show()
        } else {
            if (hasPermissions(this, *STORAGE_PERMISSION)) {
                openGallery()
            } else {
                ActivityCompat.requestPermissions(
                    this,
                    STORAGE_PERMISSION,
                    STORAGE_PERMISSION_REQUEST_CODE
                )
            }
        }
    }

    // This dialog cannot be dismissed, and its Cancel button finishes the activity, so the screen
    // is not left open without a load attempt.
    private fun getBusinessLogo() {
        if (!isNetworkConnected()) {
            noInternetAlertBuilder()
                .setPositiveButton(getString(R.string.retry)) { dialog, _ ->
                    getBusinessLogo()
                }
                .setNegativeButton(getString(R.string.cancel)) { _, _ ->
                    finish()
                }
                .setCancelable(false)
                .create()
                .show()
        } else {
            showLoading()
            // Both listener callbacks return false, so Glide still sets the loaded image or
            // placeholder into ivBusinessLogo itself; the callbacks only hide the loading
            // indicator.
            Glide.with(this)
                .load(business?.logo)
                .placeholder(R.drawable.sample_business_logo)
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
                .into(ivBusinessLogo)
        }
    }

    private fun openGallery() {
        // ACTION_PICK on the external images URI lists gallery images, and the chooser wraps it so
        // the user can pick an app. The result arrives in onActivityResult under
        // PICK_IMAGE_REQUEST_CODE.
        var intent = Intent().apply {
            action = Intent.ACTION_PICK
            data = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        }
        intent = Intent.createChooser(intent, "Select Picture")
        startActivityForResult(intent, PICK_IMAGE_REQUEST_CODE)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        var allPermissionGranted = true
        for (i in permissions.indices) {
            // Any single denied permission keeps the gallery closed.
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) allPermissionGranted = false
        }
        // The gallery opens only for the storage request code and only when no grant result was
        // PERMISSION_DENIED.
        if (requestCode == STORAGE_PERMISSION_REQUEST_CODE && allPermissionGranted) {
            openGallery()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick or a result without data does nothing.
        if (requestCode == PICK_IMAGE_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            uploadPhoto(data)
        }
    }

    // Uploads the picked image, then stores its download URL in the business document
    private fun uploadPhoto(data: Intent) {
        showLoading()
        // The storage child name is fixed, so each upload writes to the same "business_logo"
        // object.
        val logoReference = firebaseStorageReference?.child("business_logo")
        logoReference?.let { fileReference ->
            fileReference.putFile(data.data!!)
                ?.addOnSuccessListener {
                    // The download URL is requested only after the upload has succeeded, and it is
                    // stored as the "logo" field of business/business_details.
                    fileReference.downloadUrl.addOnCompleteListener {
                        if (it.isSuccessful) {
                            firebaseFirestore
                                ?.collection("business")
                                ?.document("business_details")
                                ?.update("logo", it.result.toString())
                                ?.addOnSuccessListener {
                                    // The view is set from the local picked URI instead of being
                                    // reloaded from the new download URL.
                                    ivBusinessLogo.setImageURI(data.data)
                                    showToast("Business Logo Updated Successfully")
                                    hideLoading()
                                }
                                ?.addOnFailureListener {
                                    showToast("${it.message}")
                                    hideLoading()
                                }
                        } else {
                            showToast("${it.exception?.message}")
                            hideLoading()
                        }
                    }
                }
                ?.addOnFailureListener {
                    showToast("${it.message}")
                    hideLoading()
                }
                ?.addOnProgressListener {
                    // For example, 512000 of 2048000 bytes gives 51200000f / 2048000 = 25f, and
                    // the message reads "Uploading 25 %". If totalByteCount is 0, the float
                    // division gives NaN or infinity instead of throwing.
                    val progress: Float =
                        (it.bytesTransferred * 100f).div(it.totalByteCount)
                    progressDialog?.setMessage("Uploading ${Math.round(progress)} %")
                }
        }
    }

}
