/*
 * Collects a client's billing name, mobile, email and address, checks them, and either passes the
 * resulting Client back to the invoice or estimate screen through their static selectedClient
 * fields or adds it to the Firestore clients collection. The form can be prefilled from the device
 * contact picker, handled in onActivityResult, or from a client chosen in ClientsActivity, which
 * onResume reads from this class's companion selectedClient. The launching intent's "from" extra
 * decides which controls are hidden and where the client goes.
 */
package com.ralnelio.invoice.ui

import android.app.Activity
import android.content.Intent
import android.database.Cursor
import android.provider.ContactsContract
import android.os.Bundle
import android.net.Uri
import android.util.Patterns
import android.view.View
import com.ralnelio.invoice.R
import com.ralnelio.invoice.global.BaseActivity
import com.ralnelio.invoice.global.Constants
import com.ralnelio.invoice.modals.Client
import kotlinx.android.synthetic.main.activity_add_client.*

class AddClientActivity : BaseActivity() {
    companion object {
        /**
         * Shared static slot that fills the form on every resume; it outlives this instance, so
         * onDestroy clears it.
         */
        var selectedClient: Client? = null
    }

    // Request code for the contact picker
    val PICK_CONTACT = 121

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_client)
        supportActionBar?.hide()

        // Kotlin's nullable equals returns false when the "from" extra is absent, so both controls
        // then stay visible.
        if (intent.getStringExtra("from").equals("AddClient")) {
            cbSave.visibility = View.GONE
            tvPickClient.visibility = View.GONE
        }

        ivBack.setOnClickListener {
            onBackPressed()
        }

        tvPickContact.setOnClickListener {
            val intent = Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI)
            startActivityForResult(intent, PICK_CONTACT)
        }
        tvSave.setOnClickListener {
            saveClient()
        }
        tvPickClient.setOnClickListener {
           val intent = Intent(this,ClientsActivity::class.java)
            intent.putExtra("from","pickClient")
            startActivity(intent)
        }


    }

    // Back, whether from the toolbar arrow or the system, goes through confirmExit instead of
    // closing at once.
    override fun onBackPressed() {
        confirmExit()
    }

    override fun onResume() {
        super.onResume()
        // Runs after returning from ClientsActivity too, so a picked client overwrites whatever
        // was typed.
        if (selectedClient!=null){
            etBillingName.setText(selectedClient?.name)
            etMobile.setText(selectedClient?.number)
            etEmail.setText(selectedClient?.email)
            etAddress.setText(selectedClient?.address)
        }
    }


    private fun saveClient() {
        if (!isNetworkConnected()){
            noInternetAlertBuilder()
                .setPositiveButton(getString(R.string.retry)) { dialog, _ ->
                   saveClient()
                }
                .setNegativeButton(getString(R.string.cancel)) { d, _ ->
                }
                .create().show()
            return
        }

        // Clearing old errors first means only the first failing field below shows a message.
        etBillingName.error = null
        etMobile.error = null
        etEmail.error = null
        etAddress.error = null
        val name = etBillingName.text.toString().trim()
        val mobile = etMobile.text.toString().trim()
        val email = etEmail.text.toString().trim()
        val address = etAddress.text.toString().trim()

        // Name, mobile and address are required; email is optional, so an empty email skips its
        // format check.
        if (name == "") {
            etBillingName.error = "Name required"
            etBillingName.requestFocus()
            return
        }

        if (mobile.isEmpty()) {
            etMobile.error = "Number required"
            etMobile.requestFocus()
            return
        }

        if (!Patterns.PHONE.matcher(mobile).matches()){
            etMobile.error = getString(R.string.invalid_number)
            etMobile.requestFocus()
            return
        }

        if (email.isNotEmpty() && !Patterns.EMAIL_ADDRESS.matcher(email).matches()){
            etEmail.error = getString(R.string.invalid_email)
            etEmail.requestFocus()
            return
        }

        if (address.isEmpty()) {
            etAddress.error = "Address required"
            etAddress.requestFocus()
            return
        }

        showLoading()

        val client = Client(name, mobile,email,address)

        // Example: from "AddInvoice" with cbSave unchecked hands the client over and finishes
        // without writing to Firestore; with it checked, the client is handed over and also
        // stored.
        if (intent.getStringExtra("from").equals("AddInvoice")){
            AddInvoiceActivity.selectedClient = client
            if (!cbSave.isChecked){
              finish()
                return
            }
        }

        if (intent.getStringExtra("from").equals("AddEstimate")) {
            AddEstimateActivity.selectedClient = client
            if (!cbSave.isChecked){
                finish()
                return
            }
        }

         // Each step is a safe call, so if firebaseFirestore is null nothing is added and neither
         // listener runs.
         Constants.firebaseFirestore
            ?.collection(Constants.CLIENTS)
            ?.add(client)
            ?.addOnSuccessListener {
                showToast("Client Added")
                hideLoading()
                // The activity closes only on success; on failure it stays open with the entered
                // values.
                finish()
            }?.addOnFailureListener{
                showToast("Error adding client ${it.message}")
                hideLoading()
            }


    }


    override fun onDestroy() {
        super.onDestroy()
        // Clears the static slot so the next opening of this screen starts empty.
        selectedClient = null
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == PICK_CONTACT) {
            if (resultCode == Activity.RESULT_OK) {
                var contactData: Uri? = data?.data
                // The picker was opened on phone rows, so the returned URI points at one phone row
                // whose number and display name are read from its first row.
                var cursor: Cursor? = contentResolver.query(contactData!!, null, null, null, null)
                if (cursor != null) {
                    cursor.moveToFirst()
                }
                var phoneColumn: Int? = cursor?.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                var nameColumn: Int? = cursor?.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)

                var number: String? = cursor?.getString(phoneColumn!!)
                var name: String? = cursor?.getString(nameColumn!!)
                cursor?.close()
                // Only name and mobile are filled; email and address keep their current text.
                etBillingName.setText(name)
                etMobile.setText(number)
            }
        }

    }

}
