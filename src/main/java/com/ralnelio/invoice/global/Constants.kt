/*
 * Holds fixed keys and request codes as compile-time constants next to mutable, process-wide state
 * that any screen reads and writes directly. The vars start empty or null and are filled as the
 * app loads: GetCurrenciesTask sets currencies, and the tests reset the business, user ID, premium
 * flag and lists before each case. Nothing synchronizes these vars.
 */
package com.ralnelio.invoice.global

import android.Manifest
import android.content.Intent
import android.provider.Settings
import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.SkuDetails
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.ralnelio.invoice.modals.Business
import com.ralnelio.invoice.modals.Client
import com.ralnelio.invoice.modals.Estimate
import com.ralnelio.invoice.modals.Invoice

/**
 * Names, codes and keys of the app, and the state its screens share while it runs.
 */
object Constants {

    // Placeholder, as the App Center secret: no key ships with the source, so billing stays unpaid.
    const val BILLING_LICENSE_KEY = "<BILLING_LICENSE_KEY>"
    const val MONTHLY_SUBSCRIPTION = "monthly_subscription"
    const val YEARLY_SUBSCRIPTION = "yearly_subscription"
    const val MONTHLY_DISCOUNT = 20
    const val YEARLY_DISCOUNT = 40

    // Firestore collections and documents; Storage uses the same root folder.
    const val database = "users"
    /**
     * The business profile lives at database/{uid}/BUSINESS/BUSINESS_DETAILS, which is the path
     * the tests read it from.
     */
    const val BUSINESS = "business"
    const val BUSINESS_DETAILS = "business_details"
    const val CLIENTS = "clients"
    const val EMAIL = "mail"
    const val SEND_EMAIL = "send_email"
    const val feedback = "feedback"
    const val settingsDB = "settings"
    const val IMAGES_FOLDER = "images"

    const val payment_url = "https://payments.invoicing.example"
    const val surcharge = "2.00"
    const val PRIVACY_POLICY_LINK = "https://invoicing.example/privacy-policy"

    /**
     * This is the key under which the messaging token is kept in MySharedPreferences.
     */
    const val FCM_TOKEN = "fcm_token"
    const val NOTIFICATION_CHANNEL_ID = "invoice_channel"
    const val NOTIFICATION_CHANNEL_NAME = "Invoice"
    const val NOTIFICATION_CHANNEL_DESCRIPTION = "Invoice notifications"
    const val NOTIFICATION_ID = 1001

    /**
     * The three request codes differ so that result callbacks can tell the screens' requests
     * apart.
     */
    const val DATE_TIME_SETTINGS_REQUEST_CODE = 101
    const val PICK_IMAGE_REQUEST_CODE = 102
    const val STORAGE_PERMISSION_REQUEST_CODE = 103
    /**
     * One Intent instance is built when Constants is first touched, and every caller shares it.
     */
    val DATE_TIME_SETTINGS_INTENT = Intent(Settings.ACTION_DATE_SETTINGS)
    val STORAGE_PERMISSION = arrayOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )

    val listDescriptions: List<String>? = listOf("Product", "Service", "Hours", "Days", "Other")

    /**
     * Both instances are fetched when Constants first initializes, so Firebase must already be set
     * up by then.
     */
    var firebaseAuth: FirebaseAuth = FirebaseAuth.getInstance()
    var firebaseStorage: FirebaseStorage = FirebaseStorage.getInstance()
    var firebaseFirestore: DocumentReference? = null
    var firebaseStorageReference: StorageReference? = null
    var USER_ID: String? = null
    var business: Business? = null
    /**
     * This stays null until GetCurrenciesTask posts its result, so readers must allow for null.
     */
    var currencies: Map<String, String>? = null
    var IS_PREMIUM_MEMBER = false
    var billingProcess: BillingProcessor? = null
    var skuDetailsM: SkuDetails? = null
    var skuDetailsY: SkuDetails? = null

    var alInvoices: ArrayList<Invoice>? = null
    var alInvoicesIds: ArrayList<String>? = null
    /**
     * Unlike the nullable lists around them, the two number lists start empty rather than null.
     */
    var alInvoicesNumbers: ArrayList<Int> = arrayListOf()
    var alEstimates: ArrayList<Estimate>? = null
    var alEstimatesIds: ArrayList<String>? = null
    var alEstimatesNumbers: ArrayList<Int> = arrayListOf()
    var alClients: ArrayList<Client>? = null
    var alClientsIds: ArrayList<String>? = null
}
