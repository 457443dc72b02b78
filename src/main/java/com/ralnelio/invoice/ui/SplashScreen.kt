/*
 * Gates app start-up through a fixed chain of checks before choosing the first real screen.
 * onCreate starts analytics and crash reporting, then requires automatic date and time, sending
 * the user to settings and resuming in onActivityResult. loadScreen then needs a network
 * connection before it initialises Firebase, starts the messaging service and creates the shared
 * billing processor. The billing callback stores premium status and subscription listings in
 * Constants and only then fetches the FCM token. A successful token fetch saves it, starts
 * currency loading and opens the login or home screen.
 */
package com.ralnelio.invoice.ui

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.TransactionDetails
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.microsoft.appcenter.AppCenter
import com.microsoft.appcenter.analytics.Analytics
import com.microsoft.appcenter.crashes.Crashes
import com.ralnelio.invoice.R
import com.ralnelio.invoice.global.BaseActivity
import com.ralnelio.invoice.global.Constants
import com.ralnelio.invoice.global.GetCurrenciesTask
import com.ralnelio.invoice.global.MySharedPreferences
import com.ralnelio.invoice.service.MyFirebaseMessagingService

/**
 * Implements the billing handler so that onBillingInitialized can carry the start-up chain forward
 * once billing is ready.
 */
class SplashScreen : BaseActivity(), BillingProcessor.IBillingHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_screen)
        if (null != supportActionBar) {
            supportActionBar!!.hide()
        }

        // Runs before any check, so reporting is active even if the user later quits at the
        // date/time or network step.
        AppCenter.start(
            application,
            "<APP_CENTER_SECRET>",
            Analytics::class.java, Crashes::class.java
        )

        // The app requires automatic date/time; send the user to settings otherwise
        if (!isDateTimeAutomatic()) {
            showToast(getString(R.string.date_time_automatic_error))
            // The result comes back through onActivityResult with this request code, where the
            // date/time setting is checked again.
            startActivityForResult(
                Constants.DATE_TIME_SETTINGS_INTENT,
                Constants.DATE_TIME_SETTINGS_REQUEST_CODE
            )
        } else {
            loadScreen()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Results for other request codes are ignored here.
        if (requestCode == Constants.DATE_TIME_SETTINGS_REQUEST_CODE) {
            if (isDateTimeAutomatic()) {
                loadScreen()
            } else {
                showToast(getString(R.string.date_time_automatic_error))
                // A second failure closes the task instead of opening settings again, so the user
                // gets one chance.
                finishAndRemoveTask()
            }
        }
    }

    private fun loadScreen() {
        // Retry calls loadScreen again, so the dialog reappears for as long as the device stays
        // offline. setCancelable(false) forces a choice between retry and cancel.
        if (!isNetworkConnected()) {
            noInternetAlertBuilder().setCancelable(false).setPositiveButton(
                getString(R.string.retry),
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialogInterface: DialogInterface, i: Int) {
                        loadScreen()
                    }
                }).setNegativeButton(
                getString(R.string.cancel),
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialogInterface: DialogInterface, i: Int) {
                        finishAndRemoveTask()
                    }
                }).create().show()
        } else {
            // Firebase is initialised before the service and billing start, because getFCMToken
            // later depends on it.
            FirebaseApp.initializeApp(this)
            startService(Intent(this, MyFirebaseMessagingService::class.java))
            initializeBilling()
        }
    }

    private fun getFCMToken() {
        val firebaseInstanceId: FirebaseInstanceId = FirebaseInstanceId.getInstance()

        // Navigation happens only when the token fetch succeeds. Any failure shows the exception
        // message and closes the task.
        firebaseInstanceId.instanceId.addOnCompleteListener(object :
            OnCompleteListener<InstanceIdResult> {
            override fun onComplete(task: Task<InstanceIdResult>) {

                if (task.isSuccessful) {

                    MySharedPreferences.putData(
                        this@SplashScreen,
                        Constants.FCM_TOKEN,
                        task.result?.token.toString()
                    )
                    // Each successful token fetch starts a GetCurrenciesTask on the bundled
                    // currency.json asset.
                    GetCurrenciesTask().execute(assets.open("currency.json"))

                    // The current Firebase user decides the destination: no signed-in user goes to
                    // login, otherwise home.
                    if (Constants.firebaseAuth.currentUser == null) {
                        goTo(LoginActivity::class.java, true)
                    } else {
                        goTo(HomeActivity::class.java, true)
                    }
                } else {
                    showToast(task.exception?.message.toString())
                    finishAndRemoveTask()
                }
            }
        })
    }

    private fun initializeBilling() {
        // The processor is kept in Constants so code outside this activity can reach it.
        // initialize leads to the onBillingInitialized callback below.
        Constants.billingProcess = BillingProcessor(this, Constants.BILLING_LICENSE_KEY, this)
        Constants.billingProcess?.initialize()
    }

    override fun onBillingInitialized() {
        val mdetails =
            Constants.billingProcess?.getSubscriptionTransactionDetails(Constants.MONTHLY_SUBSCRIPTION)
        val ydetails =
            Constants.billingProcess?.getSubscriptionTransactionDetails(Constants.YEARLY_SUBSCRIPTION)
        // Premium if either subscription has transaction details. For example, only a yearly
        // record found gives true.
        Constants.IS_PREMIUM_MEMBER = mdetails != null || ydetails != null
        // Listing details for both plans are cached in Constants.
        Constants.skuDetailsM =
            Constants.billingProcess?.getSubscriptionListingDetails(Constants.MONTHLY_SUBSCRIPTION)
        Constants.skuDetailsY =
            Constants.billingProcess?.getSubscriptionListingDetails(Constants.YEARLY_SUBSCRIPTION)

        // Called last so the premium flag and listings are set before any screen opens.
        getFCMToken()
    }

    override fun onProductPurchased(productId: String, details: TransactionDetails?) {

    }

    override fun onPurchaseHistoryRestored() {

    }

    /**
     * Billing errors are not handled here, so the start-up chain does not reach getFCMToken
     * through this path.
     */
    override fun onBillingError(errorCode: Int, error: Throwable?) {

    }
}
