/*
 * Shows the business's taxes and lets the user add a named tax with a percentage. onCreate copies
 * the tax list from Constants.business into a local working list, which backs the RecyclerView
 * adapter. addTax checks connectivity and input, appends the new tax, and writes the whole list to
 * the business details document in Firestore. On success the adapter is rebuilt; on failure the
 * new tax is removed again. updateNamesList rebuilds the parallel list of names after each change
 * and shows the header only when there is at least one tax.
 */
package com.ralnelio.invoice.ui

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.ralnelio.invoice.R
import com.ralnelio.invoice.adapter.TaxesAdapter
import com.ralnelio.invoice.global.BaseActivity
import com.ralnelio.invoice.global.Constants
import com.ralnelio.invoice.modals.Tax

class TaxesActivity : BaseActivity() {

    /**
     * Working copy that both the adapter and the Firestore update use. Nothing here writes it back
     * to Constants.business.
     */
    var listTaxes: ArrayList<Tax>? = null
    var listTaxesNames: ArrayList<String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_taxes)

        supportActionBar?.hide()

        listTaxes = ArrayList()

        // Nothing is copied when the business has no tax list, leaving an empty list.
        if (Constants.business?.listTaxes != null) {
            listTaxes?.addAll(Constants.business?.listTaxes!!)
        }

        val rvTaxes = findViewById<RecyclerView>(R.id.rvTaxes)
        val taxesAdapter = TaxesAdapter(
            this,
            listTaxes
        )
        rvTaxes.adapter = taxesAdapter

        updateNamesList()

        findViewById<ImageView>(R.id.ivBack).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                onBackPressed()
            }
        })
        findViewById<ImageView>(R.id.tvAdd).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                addTax()
            }
        })

        findViewById<TextView>(R.id.tvTitle).text = "Add Taxes"
    }

    fun updateNamesList() {
        listTaxesNames = ArrayList()
        // For an empty list the range is 0..-1, so nothing is added. Three taxes give 0..2. A tax
        // with a null name contributes "".
        for (i in 0..(listTaxes?.size?.minus(1) ?: 0)) {
            listTaxesNames!!.add(listTaxes?.get(i)?.tax_name ?: "")
        }

        // The header is only shown when there is at least one tax
        if (listTaxesNames!!.size > 0) {
            findViewById<TextView>(R.id.tvTaxesHeader).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.tvTaxesHeader).visibility = View.GONE
        }
    }

    private fun addTax() {
        // When offline, retry calls addTax again. Cancel only dismisses the dialog.
        if (!isNetworkConnected()) {
            noInternetAlertBuilder()
                .setPositiveButton(
                    getString(R.string.retry),
                    object : DialogInterface.OnClickListener {
                        override fun onClick(dialogInterface: DialogInterface, i: Int) {
                            addTax()
                        }
                    }).setNegativeButton(
                    getString(R.string.cancel)
                ) { _, _ -> }
                .create().show()
        } else {
            // Clears errors left over from an earlier attempt before validating again.
            findViewById<EditText>(R.id.etTaxName).error = null
            findViewById<EditText>(R.id.etTaxPercentage).error = null

            val taxName = findViewById<EditText>(R.id.etTaxName).text.toString().trim()
            val taxPercentage = findViewById<EditText>(R.id.etTaxPercentage).text.toString().trim()

            // The name is checked first, so only one field is flagged per attempt.
            if (taxName.isEmpty()) {
                findViewById<EditText>(R.id.etTaxName).error = getString(R.string.name_required)
                findViewById<EditText>(R.id.etTaxName).requestFocus()
            } else if (taxPercentage.isEmpty()) {
                findViewById<EditText>(R.id.etTaxPercentage).error = "% Required"
                findViewById<EditText>(R.id.etTaxPercentage).requestFocus()
            } else {
                // The percentage is stored as the trimmed text. Only emptiness is checked.
                val tax = Tax(taxName, taxPercentage)

                // The tax is added locally before the write, so the update sends the full list
                // including it.
                listTaxes?.add(tax)

                val businessDetails = HashMap<String, Any>()
                // Sends the whole list as the listTaxes field, replacing the stored one rather
                // than appending a single entry.
                businessDetails["listTaxes"] = listTaxes!!

                showLoading()

                Constants.firebaseFirestore?.collection(Constants.BUSINESS)
                    ?.document(Constants.BUSINESS_DETAILS)?.update(businessDetails)
                    ?.addOnCompleteListener(object : OnCompleteListener<Void?> {
                        override fun onComplete(task: Task<Void?>) {
                            // The loading indicator is hidden on both success and failure.
                            hideLoading()
                            if (task.isSuccessful) {
                                // A fresh adapter over the same list shows the new tax.
                                findViewById<RecyclerView>(R.id.rvTaxes).adapter = TaxesAdapter(
                                    this@TaxesActivity,
                                    listTaxes
                                )
                                showToast("Added Successfully")
                                updateNamesList()
                            } else {
                                // Roll back the local addition when the update fails
                                listTaxes?.remove(tax)
                                // On failure the local list matches what was there before, and the
                                // names and header are refreshed.
                                showToast(task.exception?.message.toString())
                                updateNamesList()
                            }
                        }
                    })
            }
        }
    }
}
