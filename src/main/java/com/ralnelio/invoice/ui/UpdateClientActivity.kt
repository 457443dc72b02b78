/*
 * Shows an existing client in an editable form, lets the user save changes to or delete that
 * client's document in the Firestore "clients" collection, and can fill the name and mobile fields
 * from a phone contact. The form is prefilled from a JSON-encoded Client passed in the intent,
 * while the document ID comes from a separate "clientID" extra. The contact picker is started with
 * a request code, and its result is handled in onActivityResult. Saving validates the fields in a
 * fixed order and stops at the first failure before writing. Both network actions first check
 * connectivity and offer a retry that re-runs the same method.
 */
package com.ralnelio.invoice.ui

import android.app.AlertDialog
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.util.Patterns
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.google.gson.Gson
import com.ralnelio.invoice.R
import com.ralnelio.invoice.global.BaseActivity
import com.ralnelio.invoice.global.Constants
import com.ralnelio.invoice.modals.Client

class UpdateClientActivity : BaseActivity() {
    /**
     * Request code passed to startActivityForResult and matched in onActivityResult to recognise
     * the contact picker's result.
     */
    val PICK_CONTACT: Int = 121

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_client)
        supportActionBar?.hide()

        // The "clientGson" extra must hold a JSON-encoded Client; its name, number, email and
        // address prefill the four inputs.
        val client = Gson().fromJson(intent.getStringExtra("clientGson"), Client::class.java)
        findViewById<EditText>(R.id.etBillingName).setText(client.name)
        findViewById<EditText>(R.id.etMobile).setText(client.number)
        findViewById<EditText>(R.id.etEmail).setText(client.email)
        findViewById<EditText>(R.id.etAddress).setText(client.address)

        findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            onBackPressed()
        }

        findViewById<TextView>(R.id.tvPickContact).setOnClickListener {
            // Picking from the phone content URI returns one phone data row, so the result carries
            // both a number and a display name.
            val pickIntent = Intent(
                Intent.ACTION_PICK,
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI
            )
            startActivityForResult(pickIntent, PICK_CONTACT)
        }

        findViewById<TextView>(R.id.tvSave).setOnClickListener {
            updateClient()
        }

        findViewById<ImageView>(R.id.tvDelete).setOnClickListener {
            confirmDelete()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            PICK_CONTACT ->
                if (resultCode == RESULT_OK) {
                    val contactUri: Uri? = data?.data
                    // The returned row is queried and moveToFirst positions the cursor on it
                    // before the number and display-name columns are read.
                    val cursor: Cursor? = contentResolver.query(contactUri!!, null, null, null, null)
                    cursor?.moveToFirst()
                    val column = cursor?.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                    val columnName =
                        cursor?.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME)
                    val number: String? = if (cursor != null) cursor.getString(column!!) else null
                    val name: String? =
                        if (cursor != null) cursor.getString(columnName!!) else null
                    cursor?.close()

                    // Only the name and mobile fields are overwritten by the picked contact; any
                    // typed email and address are kept.
                    findViewById<EditText>(R.id.etBillingName).setText(name)
                    findViewById<EditText>(R.id.etMobile).setText(number)
                }
        }
    }

    private fun confirmDelete() {
        AlertDialog.Builder(this)
            .setTitle("Confirm Deletion")
            .setMessage("Are you sure you want to delete this client ?")
            .setPositiveButton("Delete") { dialog, which ->
                deleteClient()
            }
            .setNegativeButton("Cancel") { dialog, which ->

            }
            .create()
            .show()
    }

    private fun deleteClient() {
        // Without a connection, a dialog offers Retry, which calls deleteClient again, so the
        // check repeats until the device is connected or the user cancels.
        if (!isNetworkConnected()) {
            noInternetAlertBuilder()
                .setPositiveButton(getString(R.string.retry)) { dialog, which ->
                    deleteClient()
                }
                .setNegativeButton(getString(R.string.cancel)) { dialog, which ->

                }
                .create()
                .show()
            return
        }
        // The document to delete is identified by the "clientID" extra, not by any field of the
        // decoded Client.
        val clientID = intent.getStringExtra("clientID")

        showLoading()
        Constants.firebaseFirestore
            ?.collection("clients")
            ?.document(clientID)
            ?.delete()
            ?.addOnSuccessListener {
                // The loading indicator is not hidden on success because finish() closes the
                // activity.
                showToast("Deleted Client")
                finish()
            }
            ?.addOnFailureListener {
                hideLoading()
                showToast("Error deleting client " + it.message)
            }
    }

    private fun updateClient() {
        if (!isNetworkConnected()) {
            noInternetAlertBuilder()
                .setPositiveButton(getString(R.string.retry)) { dialog, which ->
                    updateClient()
                }
                .setNegativeButton(getString(R.string.cancel)) { dialog, which ->

                }
                .create()
                .show()
            return
        }
        val clientID = intent.getStringExtra("clientID")

        // Clears errors left by a previous attempt, so that only the field failing in this attempt
        // shows an error.
        findViewById<EditText>(R.id.etBillingName).error = null
        findViewById<EditText>(R.id.etMobile).error = null
        findViewById<EditText>(R.id.etEmail).error = null
        findViewById<EditText>(R.id.etAddress).error = null

        val name = findViewById<EditText>(R.id.etBillingName).text.toString().trim()
        val mobile = findViewById<EditText>(R.id.etMobile).text.toString().trim()
        val email = findViewById<EditText>(R.id.etEmail).text.toString().trim()
        val address = findViewById<EditText>(R.id.etAddress).text.toString().trim()

        // Checks run top to bottom and return at the first failure. For example, an empty name
        // together with a bad email shows only "Name required". Email is optional: an empty value
        // passes, and only a non-empty one must match EMAIL_ADDRESS.
        when {
            name == "" -> {
                findViewById<EditText>(R.id.etBillingName).error = "Name required"
                findViewById<EditText>(R.id.etBillingName).requestFocus()
                return
            }
            mobile.isEmpty() -> {
                findViewById<EditText>(R.id.etMobile).error = "Number required"
                findViewById<EditText>(R.id.etMobile).requestFocus()
                return
            }
            // A non-empty mobile must also match Android's PHONE pattern before the save can
            // proceed.
            !Patterns.PHONE.matcher(mobile).matches() -> {
                findViewById<EditText>(R.id.etMobile).error = getString(R.string.invalid_number)
                findViewById<EditText>(R.id.etMobile).requestFocus()
                return
            }
            !Patterns.PHONE.matcher(mobile).matches() -> {
                findViewById<EditText>(R.id.etMobile).error = getString(R.string.invalid_number)
                findViewById<EditText>(R.id.etMobile).requestFocus()
                return
            }
            email.isNotEmpty() && !Patterns.EMAIL_ADDRESS.matcher(email).matches() -> {
                findViewById<EditText>(R.id.etEmail).error = getString(R.string.invalid_email)
                findViewById<EditText>(R.id.etEmail).requestFocus()
                return
            }
            address.isEmpty() -> {
                findViewById<EditText>(R.id.etAddress).error = "Address required"
                findViewById<EditText>(R.id.etAddress).requestFocus()
                return
            }
        }

        showLoading()
        // set() replaces the whole document with these four fields. The activity stays open after
        // success so the user can keep editing.
        val client = Client(name, mobile, email, address)
        Constants.firebaseFirestore
            ?.collection("clients")
            ?.document(clientID)
            ?.set(client)
            ?.addOnSuccessListener {
                hideLoading()
                showToast("Success")
            }
            ?.addOnFailureListener {
                hideLoading()
                showToast("Error updating client " + it.message)
            }
    }
}
