/*
 * Shows and edits the shared business record on the settings screen and runs a store-page update
 * check. onCreateView inflates the layout, starts a Firestore snapshot listener on the business
 * details document and wires each row to another activity or a dialog. The listener copies every
 * snapshot into the shared business value and refills the name, address, due days, phone, email,
 * currency symbol and logo views. The due-days and currency dialogs therefore write only one field
 * with update() and leave redrawing the screen to that listener. The update check is an AsyncTask
 * that scrapes a version string from the store page and compares it with the installed
 * versionName.
 */
package com.ralnelio.invoice.ui

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.ralnelio.invoice.R
import com.ralnelio.invoice.global.BaseFragment
import com.ralnelio.invoice.global.Constants.BUSINESS
import com.ralnelio.invoice.global.Constants.BUSINESS_DETAILS
import com.ralnelio.invoice.global.Constants.IS_PREMIUM_MEMBER
import com.ralnelio.invoice.global.Constants.PRIVACY_POLICY_LINK
import com.ralnelio.invoice.global.Constants.business
import com.ralnelio.invoice.global.Constants.currencies
import com.ralnelio.invoice.global.Constants.firebaseFirestore
import com.ralnelio.invoice.modals.Business
import org.jsoup.Jsoup
import org.jsoup.nodes.Document

class SettingsFragment : BaseFragment() {
    /**
     * Root view kept so the snapshot listener and the version task can find views after
     * onCreateView returns; it is null until inflation.
     */
    var v: View? = null
    /**
     * Handle from getBusinessDetails, removed in onDestroyView so later snapshots stop writing
     * into this fragment's views.
     */
    var registration: ListenerRegistration? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        v = inflater.inflate(R.layout.fragment_settings, container, false)
        // Runs after v is assigned on the line above, since the listener's callbacks look every
        // view up through v.
        getBusinessDetails()
        // IS_PREMIUM_MEMBER is read once per view creation, so the purchase row keeps the state it
        // had when the screen was built.
        if (IS_PREMIUM_MEMBER) {
            v?.findViewById<TextView>(R.id.tvPurchase)?.visibility = View.GONE
        }
        v?.findViewById<RelativeLayout>(R.id.rlCheckUpdate)?.setOnClickListener {
            checkUpdate()
        }
        v?.findViewById<TextView>(R.id.tvAppVersion)?.let {
            it.text = context?.packageManager?.getPackageInfo(context?.packageName, 0)?.versionName
        }
        v?.findViewById<TextView>(R.id.tvPrivacy)?.setOnClickListener { openURL(PRIVACY_POLICY_LINK) }
        v?.findViewById<TextView>(R.id.tvPurchase)?.setOnClickListener {
            goTo(PurchaseSubscriptionActivity::class.java, false)
        }
        v?.findViewById<TextView>(R.id.tvCheckSubscription)?.setOnClickListener {
            if (IS_PREMIUM_MEMBER) {
                // The package name is appended directly to the restore_link string, so that string
                // must end where the package id belongs.
                openURL(getString(R.string.restore_link) + activity?.packageName.toString())
            } else {
                showToast("No active subscription")
            }
        }
        v?.findViewById<TextView>(R.id.tvPanReg)?.setOnClickListener {
            goTo(IcPassportActivity::class.java, false)
        }
        v?.findViewById<RelativeLayout>(R.id.rlCurrency)?.setOnClickListener {
            showCurrencyPickerDialog()
        }
        v?.findViewById<TextView>(R.id.tvCurrencyTax)?.setOnClickListener {
            goTo(TaxesActivity::class.java, false)
        }
        v?.findViewById<TextView>(R.id.tvPayments)?.setOnClickListener {
            goTo(PaymentsActivity::class.java, false)
        }
        v?.findViewById<TextView>(R.id.tvNotes)?.setOnClickListener {
            goTo(NotesActivity::class.java, false)
        }
        v?.findViewById<TextView>(R.id.tvBusiness)?.setOnClickListener {
            goTo(BusinessDetailsActivity::class.java, false)
        }
        v?.findViewById<TextView>(R.id.tvSignature)?.setOnClickListener {
            if (IS_PREMIUM_MEMBER) {
                goTo(SignatureActivity::class.java, false)
            } else {
                showPremiumAlert()
            }
        }
        v?.findViewById<TextView>(R.id.tvDefaultEmail)?.setOnClickListener {
            goTo(DefaultEmail::class.java, false)
        }
        v?.findViewById<RelativeLayout>(R.id.tvDueDays)?.setOnClickListener {
            showDuePickerDialog()
        }
        return v
    }

    override fun onDestroyView() {
        super.onDestroyView()
        registration?.remove()
    }

    private fun showDuePickerDialog() {
        // The cast needs this fragment to be hosted by HomeActivity; any other host throws
        // ClassCastException.
        val dialogBuilder = AlertDialog.Builder(context as HomeActivity).setView(R.layout.dialog_due_days)
        val alertDialog = dialogBuilder.create()
        alertDialog.show()
        // Views of a dialog built with setView exist only after show(), so every lookup comes
        // after it; the field starts from the last snapshot's duedays.
        alertDialog.findViewById<EditText>(R.id.etDueDays).setText(business?.duedays)
        alertDialog.findViewById<TextView>(R.id.tvDone).setOnClickListener {
            // The dialog stays open until the write succeeds, so a failed update keeps the typed
            // value for another try.
            updateDays(alertDialog)
        }
        alertDialog.findViewById<TextView>(R.id.tvCancel).setOnClickListener {
            alertDialog.dismiss()
        }
    }

    private fun updateDays(alertDialog: AlertDialog) {
        // Retry calls updateDays again with the same dialog, so the field is read afresh and the
        // user can still edit it meanwhile.
        if (!isNetworkConnected()) {
            (context as HomeActivity).noInternetAlertBuilder().setPositiveButton(
                getString(R.string.retry)
            ) { _, _ -> updateDays(alertDialog) }
                .setNegativeButton(getString(R.string.cancel)) { _, _ -> }.create().show()
            return
        }
        // Only emptiness is checked after trimming; the value is stored as text, so " 30 " is
        // saved as "30" and "abc" is accepted too.
        val daysString = alertDialog.findViewById<EditText>(R.id.etDueDays).text.toString().trim()
        // Clears an error left by an earlier empty submit before validating again.
        alertDialog.findViewById<EditText>(R.id.etDueDays).error = null
        if (daysString.isEmpty()) {
            alertDialog.findViewById<EditText>(R.id.etDueDays).error = "Required"
            alertDialog.findViewById<EditText>(R.id.etDueDays).requestFocus()
            return
        }
        val map: MutableMap<String, Any> = HashMap()
        // update() changes only this field of the existing document; a Firestore update on a
        // document that does not exist fails and reaches the failure listener.
        map["duedays"] = daysString
        showLoading()
        firebaseFirestore?.collection(BUSINESS)
            ?.document(BUSINESS_DETAILS)
            ?.update(map)
            ?.addOnSuccessListener {
                // The snapshot listener also receives the change and refreshes tvDays, so no view
                // is set here.
                showToast("Updated Successfully")
                hideLoading()
                alertDialog.dismiss()
            }?.addOnFailureListener {
                showToast(it.message.toString())
                hideLoading()
            }
    }

    private fun showCurrencyPickerDialog() {
        val dialogBuilder = AlertDialog.Builder(context as HomeActivity).setView(R.layout.dialog_currency)
        val alertDialog = dialogBuilder.create()
        alertDialog.show()
        alertDialog.findViewById<EditText>(R.id.etCurrency).setText(business?.currency)
        // The symbol comes from the currencies map keyed by the code; an unknown code or a null
        // map leaves it empty.
        alertDialog.findViewById<TextView>(R.id.tvSymbol)
            .text = currencies?.get(business?.currency)
        val popup = PopupMenu(context as HomeActivity, alertDialog.findViewById<EditText>(R.id.etCurrency))
        // The popup lists every key of currencies in the map's own iteration order.
        for (currency in currencies!!.keys) {
            popup.menu.add(currency)
        }
        alertDialog.findViewById<EditText>(R.id.etCurrency).setOnClickListener {
            popup.show()
            // The item listener is reset on each tap; a pick writes the key into the field and its
            // symbol beside it.
            popup.setOnMenuItemClickListener { item ->
                alertDialog.findViewById<EditText>(R.id.etCurrency).setText(
                    item.title
                )
                alertDialog.findViewById<TextView>(R.id.tvSymbol)
                    .text = currencies?.get(item.title.toString())
                true
            }
        }
        alertDialog.findViewById<TextView>(R.id.tvDone).setOnClickListener {
            // Unlike the due-days dialog, this one closes before the write, so a failure only
            // shows a toast and the choice must be made again.
            alertDialog.dismiss()
            updateCurrency(alertDialog, alertDialog.findViewById<EditText>(R.id.etCurrency).text.toString())
        }
        alertDialog.findViewById<TextView>(R.id.tvCancel).setOnClickListener {
            alertDialog.dismiss()
        }
    }

    private fun updateCurrency(alertDialog: AlertDialog, currencyString: String) {
        if (!isNetworkConnected()) {
            (context as HomeActivity).noInternetAlertBuilder().setPositiveButton(
                getString(R.string.retry)
            ) { _, _ -> updateCurrency(alertDialog, currencyString) }
                .setNegativeButton(getString(R.string.cancel)) { _, _ -> }.create().show()
            return
        }
        val map: MutableMap<String, Any> = HashMap()
        // The stored value is the currency key; tvCurrency later shows its symbol through
        // currencies.
        map["currency"] = currencyString
        showLoading()
        firebaseFirestore?.collection(BUSINESS)
            ?.document(BUSINESS_DETAILS)
            ?.update(map)
            ?.addOnSuccessListener {
                showToast("Updated Successfully")
                hideLoading()
            }?.addOnFailureListener {
                showToast(it.message.toString())
                hideLoading()
            }
    }

    private fun getBusinessDetails() {
        // The dialog cannot be cancelled, so without a connection the only choices are retrying or
        // finishing the whole task.
        if (!isNetworkConnected()) {
            (activity as HomeActivity).noInternetAlertBuilder().setPositiveButton(
                getString(R.string.retry)
            ) { _, _ -> getBusinessDetails() }
                .setNegativeButton(
                    getString(R.string.cancel)
                ) { _, _ ->
                    activity?.finishAndRemoveTask()
                }
                .setCancelable(false).create()
                .show()
            return
        }
        // Loading stays visible until the first snapshot or error arrives.
        showLoading()
        // One listener is registered per created view; a recreated view registers a new one and
        // the old one is removed in onDestroyView.
        registration = firebaseFirestore?.collection(BUSINESS)
            ?.document(BUSINESS_DETAILS)
            ?.addSnapshotListener { value: DocumentSnapshot?, error: FirebaseFirestoreException? ->
                // An error leaves the shared business and the details shown as they were.
                if (error != null) {
                    hideLoading()
                    return@addSnapshotListener
                }
                // Every later snapshot shows loading again; the hideLoading calls after the Glide
                // start and in its callbacks close it.
                showLoading()
                // Replaces the shared business that the dialogs read; it becomes null when the
                // snapshot is null or the document does not exist.
                business = value?.toObject(
                    Business::class.java
                )
                v?.findViewById<TextView>(R.id.tvName)?.let {
                    it.text = business?.name
                }
                v?.findViewById<TextView>(R.id.tvAddress)?.let {
                    // Both parts are joined even when null, e.g. "12 High St" and "Unit 4" give
                    // "12 High St, Unit 4".
                    it.text = business?.address1 + ", " + business?.address2
                }
                v?.findViewById<TextView>(R.id.tvDays)?.let {
                    it.text = business?.duedays ?: ""
                }
                // With no second line this overwrites the joined text, so "12 High St" shows
                // instead of "12 High St, ".
                if (business?.address2.isNullOrEmpty()) {
                    v?.findViewById<TextView>(R.id.tvAddress)?.let {
                        it.text = business?.address1
                    }
                }
                v?.findViewById<TextView>(R.id.tvPhone)?.let {
                    it.text = business?.number
                }
                v?.findViewById<TextView>(R.id.tvEmail)?.let {
                    it.text = business?.email
                }
                v?.findViewById<TextView>(R.id.tvCurrency)?.let {
                    // Shows the symbol for the stored currency key, not the key itself.
                    it.text = currencies?.get(business?.currency)
                }
                // Any exception while starting the logo load is swallowed, so the text fields
                // above stay filled and loading is still hidden below.
                try {
                    // Glide.with(fragment) ties the request to this fragment's lifecycle;
                    // returning false from both callbacks lets Glide still set the image or
                    // placeholder into ivLogo.
                    Glide.with(this@SettingsFragment).load(business?.logo)
                        .placeholder(R.drawable.sample_business_logo)
                        .listener(object : RequestListener<Drawable?> {
                            override fun onLoadFailed(
                                e: GlideException?,
                                model: Any?,
                                target: Target<Drawable?>?,
                                isFirstResource: Boolean
                            ): Boolean {
                                hideLoading()
                                return false
                            }

                            override fun onResourceReady(
                                resource: Drawable?,
                                model: Any?,
                                target: Target<Drawable?>?,
                                dataSource: DataSource?,
                                isFirstResource: Boolean
                            ): Boolean {
                                hideLoading()
                                return false
                            }
                        }).into(v?.findViewById<ImageView>(R.id.ivLogo)!!)
                } catch (e: Exception) {
                }
                hideLoading()
            }
    }

    private fun checkUpdate() {
        if (!isNetworkConnected()) {
            (activity as HomeActivity).noInternetAlertBuilder().setPositiveButton(
                getString(R.string.retry)
            ) { _, _ -> checkUpdate() }
                .setNegativeButton(getString(R.string.cancel)) { _, _ -> }.create().show()
            return
        }
        // A fresh task is created on every check because an AsyncTask instance can execute only
        // once.
        GetVersionCode().execute()
    }

    /**
     * Inner so the background task can reach the fragment's activity, context and view.
     */
    inner class GetVersionCode : AsyncTask<Void?, String?, String?>() {
        /**
         * Stays empty unless the store page is loaded and parsed.
         */
        var newVersion: String = ""
        var currentVersion: String = ""
        /**
         * Written on the background thread and read in onPostExecute to choose between the three
         * result toasts.
         */
        var isAvailableInPlayStore = false
        var isVersionAvailable = false
        override fun onPreExecute() {
            super.onPreExecute()
            (activity as HomeActivity).showLoading()
        }

        /**
         * Loads the store page with a 30-second timeout and takes the text at a fixed CSS path; a
         * network error, an HTTP error or a path that matches nothing throws and lands in the
         * catch blocks.
         */
        override fun doInBackground(vararg voids: Void?): String? {
            try {
                val document: Document = Jsoup.connect(
                    "https://play.google.com/store/apps/details?id=" +
                            activity?.packageName
                            + "&hl=en"
                )
                    .timeout(30000)
                    .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                    .referrer("http://www.google.com")
                    .get()
                // Set before parsing, so a parse failure afterwards resets it to false in the
                // catch below.
                isAvailableInPlayStore = true
                newVersion =
                    document.select("div.hAyfc:nth-child(4) > span:nth-child(2) > div:nth-child(1) > span:nth-child(1)")
                        .first().ownText()
                return newVersion
            } catch (e: Exception) {
                isAvailableInPlayStore = false
            } catch (e: Throwable) {
                isAvailableInPlayStore = false
            }
            return newVersion
        }

        override fun onPostExecute(string: String?) {
            (activity as HomeActivity?)?.hideLoading()
            // Settings left while the store page loaded has no view or activity to report to.
            if (view == null) return
            if (isAvailableInPlayStore) {
                checkApplicationCurrentVersion()
                // Only equality ignoring case is tested, so any store text differing from
                // versionName, e.g. "1.4" against "1.4.0", counts as an update.
                isVersionAvailable = !currentVersion.equals(newVersion, ignoreCase = true)
                if (isVersionAvailable) {
                    val appName = context?.packageName
                    showToast("New update available")
                    try {
                        // The market scheme opens the store app; without an app that handles it
                        // the catch opens the web page instead.
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appName")))
                    } catch (anfe: ActivityNotFoundException) {
                        startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(
                                    "https://play.google.com/store/apps/details?id=$appName"
                                )
                            )
                        )
                    }
                } else {
                    showToast("App is Up to date")
                }
            } else {
                showToast("App not Available in Play Store")
            }
        }

        /**
         * Fills currentVersion for the comparison and, as a side effect, rewrites tvAppVersion;
         * requireView throws if the view is gone, which the view check before the call rules out.
         */
        fun checkApplicationCurrentVersion() {
            var packageInfo: PackageInfo? = null
            packageInfo = try {
                context?.packageManager
                    ?.getPackageInfo(context?.packageName, 0)
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
                // A missing package yields null here, which the next line turns into the text
                // "null".
                null
            }
            currentVersion = packageInfo?.versionName.toString()
            requireView().findViewById<TextView>(R.id.tvAppVersion).text = currentVersion
        }

    }
}
