/*
 * Lets the user view, draw, replace or delete the business signature on a landscape screen. When
 * Constants.business holds a signature URL, Glide loads it into ivSign with OK and Clear disabled;
 * otherwise the ink canvas is shown for drawing. OK checks storage permission, then turns the
 * drawing into a PNG, inserts it into the media store and uploads that file to Firebase Storage.
 * The resulting download URL is then written to the Firestore "signature" field. Delete writes an
 * empty string to that field instead. Before network work the code checks connectivity and shows
 * loading; each success and failure callback shown here hides it again.
 */
package com.ralnelio.invoice.ui

import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import androidx.core.app.ActivityCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.HttpException
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.ralnelio.invoice.R
import com.ralnelio.invoice.global.BaseActivity
import com.ralnelio.invoice.global.Constants
import kotlinx.android.synthetic.main.activity_signature.*
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException

class SignatureActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signature)

        supportActionBar?.hide()
        requestedOrientation = SCREEN_ORIENTATION_LANDSCAPE

        // Both an empty string and null mean no signature. The canvas is then shown at once, and
        // Edit and Delete are disabled because there is nothing to edit or delete.
        if (Constants.business?.signature != "" && Constants.business?.signature != null ) {
           getSignature()
        } else {
            ivSign.visibility = View.GONE
            ink.visibility = View.VISIBLE
            ink.setMinStrokeWidth(5.0f)
            ink.setMaxStrokeWidth(8.0f)
            tvOK.isEnabled = true
            tvClear.isEnabled = true
            tvEdit.isEnabled = false
            tvDeleteSignature.isEnabled = false
        }

        tvDeleteSignature.setOnClickListener {deleteSignature()}
        tvCancel.setOnClickListener {onBackPressed()}

        // Edit only swaps the loaded image for the canvas; nothing from ivSign is drawn onto the
        // canvas here.
        tvEdit.setOnClickListener {
            ivSign.visibility = View.GONE
            ink.visibility = View.VISIBLE
            tvOK.isEnabled = true
            tvClear.isEnabled = true
            tvEdit.isEnabled = false
            tvDeleteSignature.isEnabled = false
        }

        tvOK.setOnClickListener {
            // The permission array is spread into the vararg. If permission is missing, the upload
            // resumes from onRequestPermissionsResult once the user grants it.
            if (hasPermissions(this@SignatureActivity,*Constants.STORAGE_PERMISSION))
                uploadSignature()
            else
                ActivityCompat.requestPermissions(this@SignatureActivity, Constants.STORAGE_PERMISSION,Constants.STORAGE_PERMISSION_REQUEST_CODE)
        }

        tvClear.setOnClickListener {
            ink.clear()
        }

    }

    private fun uploadSignature() {
        // Retry calls this method again, so connectivity is checked again before anything is
        // saved.
        if (!isNetworkConnected()) {
            noInternetAlertBuilder()
                    .setPositiveButton(getString(R.string.retry)) { _, _ ->
                        uploadSignature()
                    }
                    .setNegativeButton(getString(R.string.cancel)) { _, _ -> }
                    .create().show()
            return
        }

        // The loading indicator is hidden again when the save succeeds or fails.
        showLoading()

        // The drawing is stored in the media store so it can be uploaded as a file
        val outputStream = ByteArrayOutputStream()
        // Color.WHITE is passed in when the drawing is rendered. PNG is lossless, so the quality
        // value of 100 has no effect.
        val bitmap = ink.getBitmap(Color.WHITE)
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
        val byteArray: ByteArray = outputStream.toByteArray()
        // The PNG bytes are decoded back into a new bitmap, which is what insertImage takes.
        val decodedBitmap = BitmapFactory.decodeByteArray(byteArray,0,byteArray.size)
        // insertImage returns a content URI string, or null when the image could not be stored.
        val path = MediaStore.Images.Media.insertImage(contentResolver, decodedBitmap, "Title", null);
        if (path == null) {
            hideLoading()
            showToast("Signature could not be saved")
            return
        }
        // The media store entry is a temporary copy; uploadPhoto deletes it once the upload
        // finishes or fails.
        val photoUri  = Uri.parse(path)
        uploadPhoto(photoUri)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result array means the request was interrupted, so the flag starts false. Any
        // denied entry also clears it. For example, results of [GRANTED, DENIED] leave it false
        // and no upload starts.
        var allPermitted = grantResults.isNotEmpty()
        for (i in permissions.indices) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) allPermitted = false
        }
        if (requestCode == Constants.STORAGE_PERMISSION_REQUEST_CODE && allPermitted) {
            uploadSignature()
        }
    }

    private fun deleteSignature() {
        if (!isNetworkConnected()) {
            noInternetAlertBuilder()
                    .setPositiveButton(getString(R.string.retry)) { _, _ ->
                        deleteSignature()
                    }
                    .setNegativeButton(getString(R.string.cancel)) { _, _ -> }
                    .create().show()
            return
        }

        showLoading()

        // An empty string is written rather than removing the field, and onCreate treats an empty
        // string as no signature. Success closes the screen; failure leaves it open.
        Constants.firebaseFirestore?.collection(Constants.BUSINESS)
                ?.document(Constants.BUSINESS_DETAILS)
                ?.update("signature", "")
                ?.addOnSuccessListener {
                    showToast("Signature Deleted Successfully")
                    hideLoading()
                    finish()
                }
                ?.addOnFailureListener { e ->
                    showToast(e.message.toString())
                    hideLoading()
                }
    }

    private fun getSignature() {
        if (!isNetworkConnected()) {
            noInternetAlertBuilder()
                    .setPositiveButton(getString(R.string.retry)) { _, _ ->
                        getSignature()
                    }
                    .setNegativeButton(getString(R.string.cancel)) { _, _ -> finish() }
                    .setCancelable(false)
                    .create().show()
            return
        }

        showLoading()
        // While the stored image is shown, OK and Clear stay disabled until Edit switches to the
        // canvas.
        tvOK.isEnabled = false
        tvClear.isEnabled = false

        Glide.with(this).load(Constants.business?.signature).listener(object : RequestListener<Drawable> {
            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                showToast(e?.message.toString())
                // A signature whose image is gone (no such file, or HTTP 404) is cleared from the
                // business record; any other failure keeps it. The screen closes either way.
                if (e?.rootCauses?.any { it is FileNotFoundException || (it as? HttpException)?.statusCode == 404 } == true) deleteSignature()
                hideLoading()
                finish()

                // Returning false lets Glide go on with its own handling of the target.
                return false
            }

            override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                hideLoading()
                return false
            }

        }).into(ivSign)
    }

    private fun uploadPhoto(data: Uri) {
        // Every upload goes to the same BUSINESS_DETAILS child, so a new signature replaces the
        // stored file.
        val storageReference = Constants.firebaseStorageReference?.child(Constants.BUSINESS_DETAILS)
        storageReference?.putFile(data)?.addOnSuccessListener {
            storageReference.downloadUrl.addOnCompleteListener { task ->
                contentResolver.delete(data, null, null)
                if (task.isSuccessful) {
                    Constants.firebaseFirestore?.collection(Constants.BUSINESS)
                            ?.document(Constants.BUSINESS_DETAILS)
                            ?.update("signature", task.result.toString())
                            ?.addOnSuccessListener {
                                showToast("Signature Updated Successfully")
                                hideLoading()
                                finish()
                            }
                            ?.addOnFailureListener { e ->
                                showToast(e.message.toString())
                                hideLoading()
                            }
                } else {
                    showToast(task.exception?.message.toString())
                    hideLoading()
                }
            }
        }?.addOnFailureListener { e ->
            contentResolver.delete(data, null, null)
            showToast(e.message.toString())
            hideLoading()
        }?.addOnProgressListener {
            // For example, 50,000 of 200,000 bytes gives 25.0, shown as "Uploading 25 %".
            val progress = 100.0f * it.bytesTransferred / it.totalByteCount
            progressDialog?.setMessage("Uploading ${Math.round(progress)} %")
        }
    }
}
