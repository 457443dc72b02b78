/*
 * Shows and edits the stored business profile: on creation the form is filled from the shared
 * Constants.business object, and Save sends the edited values to Firestore. The logo is loaded
 * with Glide in onResume rather than onCreate, so it is loaded again whenever this screen comes
 * back to the front, for example after BusinessLogoActivity closes. Saving runs in a fixed order:
 * network check, then field validation, then one Firestore update. showLoading is paired with
 * hideLoading on each outcome of the Glide load and of the Firestore update.
 */
package com.ralnelio.invoice.ui

import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Patterns
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.ralnelio.invoice.R
import com.ralnelio.invoice.global.BaseActivity
import com.ralnelio.invoice.global.Constants
import java.util.HashMap

class BusinessDetailsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_business_details)
        this.supportActionBar?.hide()

        findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            onBackPressed()
        }
        findViewById<TextView>(R.id.tvTitle).setText(Constants.business?.name)

        // Each field takes its value from Constants.business; when that object is null the safe
        // call passes null and the field is left blank.
        findViewById<EditText>(R.id.etBusinessName).setText(Constants.business?.name)
        findViewById<EditText>(R.id.etPhone).setText(Constants.business?.number)
        findViewById<EditText>(R.id.etEmail).setText(Constants.business?.email)
        findViewById<EditText>(R.id.etWebsite).setText(Constants.business?.website)
        findViewById<EditText>(R.id.etAddress1).setText(Constants.business?.address1)
        findViewById<EditText>(R.id.etAddress2).setText(Constants.business?.address2)

        findViewById<TextView>(R.id.tvSave).setOnClickListener {
            updateBusinessDetails()
        }

        // Tapping the logo opens the logo editor only when Constants.IS_PREMIUM_MEMBER is true;
        // otherwise the premium prompt is shown.
        findViewById<ImageView>(R.id.ivLogo)?.setOnClickListener {
            if (Constants.IS_PREMIUM_MEMBER)
                goTo(BusinessLogoActivity::class.java, false)
            else
                showPremiumAlert()
        }
    }


    override fun onResume() {
        super.onResume()

        // The loading indicator shown here is cleared by the request listener below, whether the
        // load succeeds or fails.
        showLoading()
        Glide.with(this)
            .load(Constants.business?.logo).placeholder(R.drawable.sample_business_logo)
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>?,
                    isFirstResource: Boolean
                ): Boolean {
                    hideLoading()
                    // Returning false from either callback means the listener has not handled the
                    // result, so Glide still puts the image, or its placeholder, into the target
                    // itself.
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
            .into(findViewById<ImageView>(R.id.ivLogo))
    }

    private fun updateBusinessDetails() {
        if (!isNetworkConnected()) {
            // Retry calls this method again from the start, so the network is checked again before
            // anything is read or sent; Cancel only closes the dialog.
            noInternetAlertBuilder()
                .setPositiveButton(getString(R.string.retry), DialogInterface.OnClickListener { _, _ ->
                    updateBusinessDetails()
                })
                .setNegativeButton(getString(R.string.cancel), DialogInterface.OnClickListener { _, _ ->

                })
                .create().show()
            return
        }

        // Values are trimmed before validation, so a field holding only spaces counts as empty,
        // and " 555-1234 " is checked and saved as "555-1234".
        val businessName = findViewById<EditText>(R.id.etBusinessName).text.toString().trim()
        val number = findViewById<EditText>(R.id.etPhone).text.toString().trim()
        val email = findViewById<EditText>(R.id.etEmail).text.toString().trim()
        val website = findViewById<EditText>(R.id.etWebsite).text.toString().trim()
        val address1 = findViewById<EditText>(R.id.etAddress1).text.toString().trim()
        val address2 = findViewById<EditText>(R.id.etAddress2).text.toString().trim()

        // Errors from an earlier attempt are cleared first, so after this pass only the field that
        // fails now is marked.
        findViewById<EditText>(R.id.etBusinessName).error = null
        findViewById<EditText>(R.id.etPhone).error = null
        findViewById<EditText>(R.id.etEmail).error = null
        findViewById<EditText>(R.id.etWebsite).error = null
        findViewById<EditText>(R.id.etAddress1).error = null
        findViewById<EditText>(R.id.etAddress2).error = null

        // Checks run top to bottom and stop at the first failure, which gets the error text and
        // focus. With an empty name and a bad email, only the name is flagged on this attempt.
        if (businessName.isEmpty()) {
            findViewById<EditText>(R.id.etBusinessName).error = "Business Name Required"
            findViewById<EditText>(R.id.etBusinessName).requestFocus()
            return
        } else if (number.isEmpty()) {
            findViewById<EditText>(R.id.etPhone).error = "Number Required"
            findViewById<EditText>(R.id.etPhone).requestFocus()
            return
        } else if (!Patterns.PHONE.matcher(number).matches()) {
            findViewById<EditText>(R.id.etPhone).error = getString(R.string.invalid_number)
            findViewById<EditText>(R.id.etPhone).requestFocus()
            return
        } else if (email.isEmpty()) {
            findViewById<EditText>(R.id.etEmail).error = "Email id Required"
            findViewById<EditText>(R.id.etEmail).requestFocus()
            return
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            findViewById<EditText>(R.id.etEmail).error = getString(R.string.invalid_email)
            findViewById<EditText>(R.id.etEmail).requestFocus()
            return
        } else if (website.isNotEmpty() && !Patterns.WEB_URL.matcher(website).matches()) {
            findViewById<EditText>(R.id.etWebsite).error = getString(R.string.invalid_website)
            findViewById<EditText>(R.id.etWebsite).requestFocus()
            return
        } else if (address1.isEmpty()) {
            findViewById<EditText>(R.id.etAddress1).error = "Business Address Required"
            findViewById<EditText>(R.id.etAddress1).requestFocus()
            return
        } else if (address2.isEmpty()) {
            findViewById<EditText>(R.id.etAddress2).error = "Business Address Required"
            findViewById<EditText>(R.id.etAddress2).requestFocus()
            return
        }

        // The keys of this map are the field names written on the Firestore document.
        val data: HashMap<String, Any> = HashMap()
        data["name"] = businessName
        data["number"] = number
        data["email"] = email
        data["website"] = website
        data["address1"] = address1
        data["address2"] = address2

        showLoading()
        // update() writes only the listed fields and leaves the document's other fields, such as
        // the logo, unchanged. In Firestore it fails if the document does not exist, and that
        // failure goes to the failure listener below.
        Constants.firebaseFirestore?.collection(Constants.BUSINESS)?.document(Constants.BUSINESS_DETAILS)?.update(data)?.addOnSuccessListener {
            showToast("Business Details Updated Successfully")
            findViewById<TextView>(R.id.tvTitle).setText(Constants.business?.name)
            hideLoading()
        }?.addOnFailureListener {
            showToast(it.message.toString())
            hideLoading()
        }

    }

}
