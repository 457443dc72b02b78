/*
 * Form screen for entering one Item: it fills its fields from the shared companion selectedItem,
 * offers popup pickers for tax and description, and checks the input. On save, the item and its
 * quantity are added to the shared selectedItems lists of the invoice or estimate screen named by
 * the "from" extra. The item is also written to the Firestore "items" collection, unless "from" is
 * AddInvoice or AddEstimate and cbSave is unchecked. selectedItem is read in onResume and cleared
 * in onDestroy, so it only fills the form while this screen is alive.
 */
package com.ralnelio.invoice.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import com.google.android.material.textfield.TextInputLayout
import com.ralnelio.invoice.R
import com.ralnelio.invoice.global.BaseActivity
import com.ralnelio.invoice.global.Constants
import com.ralnelio.invoice.modals.Item

class AddItemActivity : BaseActivity() {

    /**
     * Percentage text stored into the saved Item; "0" means no tax, and it is set again on each
     * save.
     */
    var tax = "0"

    /**
     * Both the system back and the ivBack arrow go through confirmExit instead of closing the
     * screen directly.
     */
    override fun onBackPressed() {
        confirmExit()
    }

    /**
     * Done in onResume rather than onCreate, so a selectedItem set while another screen was in
     * front fills the form on return; quantity is never filled from it.
     */
    override fun onResume() {
        super.onResume()

        if (selectedItem != null) {
            findViewById<EditText>(R.id.etName).setText(selectedItem?.name)
            findViewById<EditText>(R.id.etDescription).setText(selectedItem?.description)
            findViewById<EditText>(R.id.etCost).setText(selectedItem?.cost)
            findViewById<EditText>(R.id.etAdditional).setText(selectedItem?.additional)
            findViewById<EditText>(R.id.etTax).setText(selectedItem?.tax)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_item)

        supportActionBar?.hide()

        findViewById<TextView>(R.id.ivAddTax).setOnClickListener {
            goTo(TaxesActivity::class.java, false)
        }

        if (intent.getStringExtra("from")=="AddItem") {
            findViewById<CheckBox>(R.id.cbSave).visibility = View.GONE
            findViewById<ImageView>(R.id.tvPickItem).visibility = View.GONE
            findViewById<TextInputLayout>(R.id.etlQuantity).visibility = View.GONE
        }

        // Looks up the symbol by the business currency code; if either map or code is null, the
        // label is set to null and shows nothing.
        findViewById<TextView>(R.id.tvCurrencySymbol).text =
            Constants.currencies?.get(Constants.business?.currency)

        findViewById<EditText>(R.id.etTax).setOnClickListener {
            val popupMenu = PopupMenu(this, findViewById<EditText>(R.id.etTax))
            // "No Tax" gets id 0 and tax i gets id i+1, so with two taxes the ids are 1 and 2, and
            // picking id 2 reads listTaxes index 1.
            popupMenu.menu.add(Menu.NONE, 0, 1, "No Tax")
            // With a null or empty tax list the range is 0..-1, which is empty, so only "No Tax"
            // is offered.
            for (i in 0..((Constants.business?.listTaxes?.size ?: 0) - 1)) {
                popupMenu.menu.add(
                    Menu.NONE,
                    i + 1,
                    1,
                    Constants.business?.listTaxes?.get(i)?.tax_name + " " + Constants.business?.listTaxes?.get(i)?.tax_percentage + "%"
                )
            }
            popupMenu.show()

            popupMenu.setOnMenuItemClickListener { item ->
                if (item.itemId == 0) {
                    findViewById<EditText>(R.id.etTax).setText(item.title)
                }
                else {
                    // Only the percentage goes into the field, not the tax name, and that number
                    // is what the save step stores as tax.
                    findViewById<EditText>(R.id.etTax).setText(
                        Constants.business?.listTaxes?.get(item.itemId - 1)?.tax_percentage
                    )
                }
                true
            }
        }

        findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            onBackPressed()
        }

        findViewById<TextView>(R.id.tvSave).setOnClickListener {
            // Clears errors left by an earlier failed save so only the current failure shows.
            findViewById<EditText>(R.id.etName).error = null
            findViewById<EditText>(R.id.etDescription).error = null
            findViewById<EditText>(R.id.etQuantity).error = null
            findViewById<EditText>(R.id.etCost).error = null
            findViewById<EditText>(R.id.etAdditional).error = null

            val name = findViewById<EditText>(R.id.etName).text.toString().trim()
            val description = findViewById<EditText>(R.id.etDescription).text.toString().trim()
            val quantity = findViewById<EditText>(R.id.etQuantity).text.toString().trim()
            val cost = findViewById<EditText>(R.id.etCost).text.toString().trim()
            val additional = findViewById<EditText>(R.id.etAdditional).text.toString().trim()

            // Checks run in order (name, description, quantity, cost); the first failure marks its
            // field, focuses it and stops the save. The additional field is optional.
            if (name == "") {
                findViewById<EditText>(R.id.etName).error = "Name required"
                findViewById<EditText>(R.id.etName).requestFocus()
                return@setOnClickListener
            }

            if (description == "") {
                findViewById<EditText>(R.id.etDescription).error = "Description required"
                findViewById<EditText>(R.id.etDescription).requestFocus()
                return@setOnClickListener
            }

            // A quantity of zero, or one too large for an Int, counts as missing.
            if (quantity == "" || (quantity.toIntOrNull() ?: 0) == 0) {
                findViewById<EditText>(R.id.etQuantity).error = "Quantity required"
                findViewById<EditText>(R.id.etQuantity).requestFocus()
                return@setOnClickListener
            }

            if (cost == "") {
                findViewById<EditText>(R.id.etCost).error = "Cost required"
                findViewById<EditText>(R.id.etCost).requestFocus()
                return@setOnClickListener
            }

            // Only the exact text "No Tax" maps to "0"; anything else, including an empty field,
            // is stored as typed.
            tax = if (findViewById<EditText>(R.id.etTax).text.toString() == "No Tax")
                "0"
            else
                findViewById<EditText>(R.id.etTax).text.toString()

            showLoading()

            // Quantity is not part of Item; it is kept in a separate counts list.
            val item = Item(name, description, additional, cost, tax)

            // contains compares with Item's equals, against the list of the screen that opened this one.
            if ((if (intent.getStringExtra("from") == "AddEstimate") AddEstimateActivity.selectedItems else AddInvoiceActivity.selectedItems).contains(item)) {
                hideLoading()
                showToast("Already added")
                return@setOnClickListener
            }

            // The item list and the counts list grow together, so index i in one matches index i
            // in the other.
            if (intent.getStringExtra("from") == "AddInvoice") {
                AddInvoiceActivity.selectedItems.add(item)
                // Safe to convert, because validation already rejected input that fails
                // toIntOrNull; "007" is stored as "7".
                AddInvoiceActivity.selectedItemsCounts.add(quantity.toInt().toString())
                // When the box is unchecked the item stays only in the calling screen's list and
                // nothing is written to Firestore.
                if (!findViewById<CheckBox>(R.id.cbSave).isChecked) {
                    finish()
                    return@setOnClickListener
                }
            }
            else if (intent.getStringExtra("from") == "AddEstimate") {
                AddEstimateActivity.selectedItems.add(item)
                AddEstimateActivity.selectedItemsCounts.add(quantity.toInt().toString())
                if (!findViewById<CheckBox>(R.id.cbSave).isChecked) {
                    finish()
                    return@setOnClickListener
                }
            }

            // Reached when cbSave is checked, or when "from" is neither AddInvoice nor
            // AddEstimate. The screen closes only once the write succeeds; on failure it stays
            // open with the form intact.
            Constants.firebaseFirestore?.collection("items")
                ?.add(item)?.addOnSuccessListener {
                    hideLoading()
                    finish()
                }
                ?.addOnFailureListener { e ->
                    hideLoading()
                    showToast("Error adding item " + e.message)
                }
        }

        findViewById<ImageView>(R.id.tvPickItem).setOnClickListener {
            val intent = Intent(this, ItemsActivity::class.java)
            startActivity(intent)
        }

        findViewById<EditText>(R.id.etDescription).setOnClickListener {
            val popupMenu = PopupMenu(this, findViewById<EditText>(R.id.etDescription))
            // Each description becomes one menu entry, in list order.
            for (i in 0..(Constants.listDescriptions?.size!! - 1))
                popupMenu.menu.add(Constants.listDescriptions?.get(i))
            popupMenu.show()

            popupMenu.setOnMenuItemClickListener { item ->
                val descriptionTextField = findViewById<EditText>(R.id.etDescription)
                // Choosing "Other" turns on focus in both modes and toggles the soft keyboard so
                // free text can be typed; any other entry is copied in as the description.
                if (item.title == "Other") {
                    descriptionTextField.isFocusable = true
                    descriptionTextField.isFocusableInTouchMode = true
                    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
                    descriptionTextField.requestFocus()
                }
                else {
                    descriptionTextField.setText(item.title)
                }
                true
            }
        }
    }

    /**
     * The companion outlives this activity, so it is cleared here to let the next opening start
     * blank.
     */
    override fun onDestroy() {
        super.onDestroy()
        selectedItem = null
    }

    companion object {
        /**
         * Shared by all instances and readable from other screens.
         */
        var selectedItem: Item? = null
    }
}
