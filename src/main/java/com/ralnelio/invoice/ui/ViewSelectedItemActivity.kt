/*
 * Edits one entry of the invoice's item list that AddInvoiceActivity holds. The entry is picked by
 * the "position" intent extra. The form is filled from selectedItems and selectedItemsCounts at
 * that index. On save, a new Item and its quantity are written back to the same index; on delete,
 * both entries are removed. The two lists run in parallel, so every change touches both at the
 * same position. If the save checkbox is ticked, the item is also added to the Firestore "items"
 * collection before the screen closes.
 */
package com.ralnelio.invoice.ui

import android.content.Context
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.ralnelio.invoice.R
import com.ralnelio.invoice.global.BaseActivity
import com.ralnelio.invoice.global.Constants
import com.ralnelio.invoice.modals.Item

class ViewSelectedItemActivity : BaseActivity() {

    /**
     * Holds the tax value stored on save: "0" when the field reads "No Tax", otherwise the field
     * text, usually a percentage chosen in showTaxPopup.
     */
    var tax = "0"

    override fun onBackPressed() {
        // Back, including the arrow in the layout, goes through confirmExit instead of closing at
        // once.
        confirmExit()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_selected_item)
        supportActionBar?.hide()

        // Defaults to 0 when the extra is missing; it indexes both lists, so it must be in range
        // for each.
        val position = intent.getIntExtra("position", 0)

        val tvTitle = findViewById<TextView>(R.id.ivTitle)
        tvTitle.text = "Update Item"


        val etName = findViewById<EditText>(R.id.etName)
        etName.setText(AddInvoiceActivity.selectedItems.get(position).name)

        val etDescription = findViewById<EditText>(R.id.etDescription)
        etDescription.setText(AddInvoiceActivity.selectedItems.get(position).description)
        etDescription.setOnClickListener {
            showDescriptionsPopup(it)
        }


        val etCost = findViewById<EditText>(R.id.etCost)
        etCost.setText(AddInvoiceActivity.selectedItems.get(position).cost)

        val etAdditional = findViewById<EditText>(R.id.etAdditional)
        etAdditional.setText(AddInvoiceActivity.selectedItems.get(position).additional)

        val etTax = findViewById<EditText>(R.id.etTax)
        etTax.setText(AddInvoiceActivity.selectedItems.get(position).tax)

        val etQuantity = findViewById<EditText>(R.id.etQuantity)
        etQuantity.setText(AddInvoiceActivity.selectedItemsCounts.get(position))
        // If the lookup with the edited invoice's currency throws, the business currency symbol is
        // shown instead.
        try {
            val tvCurrencySymbol = findViewById<TextView>(R.id.tvCurrencySymbol)
            tvCurrencySymbol.text = Constants.currencies?.get(AddInvoiceActivity.editedInvoice?.currency)
        } catch (exception: Exception) {
            val tvCurrencySymbol = findViewById<TextView>(R.id.tvCurrencySymbol)
            tvCurrencySymbol.text = Constants.currencies?.get(Constants.business?.currency)
        }

        val tvDelete = findViewById<FloatingActionButton>(R.id.tvDelete)
        tvDelete.setOnClickListener {
            // Both lists drop the same index so quantities stay matched to their items; there is
            // no confirmation step.
            AddInvoiceActivity.selectedItems.removeAt(position)
            AddInvoiceActivity.selectedItemsCounts.removeAt(position)
            finish()
        }

        etTax.setOnClickListener {
            showTaxPopup(it)
        }

        val ivBack = findViewById<ImageView>(R.id.ivBack)
        ivBack.setOnClickListener {
            onBackPressed()
        }

        val tvSave = findViewById<TextView>(R.id.tvSave)
        tvSave.setOnClickListener {
            // Clears errors from an earlier attempt so only the current failure is marked.
            findViewById<EditText>(R.id.etName).setError(null)
            findViewById<EditText>(R.id.etDescription).setError(null)
            findViewById<EditText>(R.id.etCost).setError(null)
            findViewById<EditText>(R.id.etAdditional).setError(null)
            findViewById<EditText>(R.id.etQuantity).setError(null)
            val mName = findViewById<EditText>(R.id.etName).text.toString().trim()
            val mDescription = findViewById<EditText>(R.id.etDescription).text.toString().trim()
            val mQuantity = findViewById<EditText>(R.id.etQuantity).text.toString().trim()
            val mCost = findViewById<EditText>(R.id.etCost).text.toString().trim()
            val mAdditional = findViewById<EditText>(R.id.etAdditional).text.toString().trim()

            // The checks run in order, and only the first failing field gets an error and focus;
            // additional is optional and cost is only checked for being non-empty.
            if (mName == "") {
                findViewById<EditText>(R.id.etName).setError("Name required")
                findViewById<EditText>(R.id.etName).requestFocus()
            } else if (mDescription == "") {
                findViewById<EditText>(R.id.etDescription).setError("Description required")
                findViewById<EditText>(R.id.etDescription).requestFocus()
            } else if (mQuantity == "" || (mQuantity.toIntOrNull() ?: 0) == 0) {
                findViewById<EditText>(R.id.etQuantity).setError("Quantity required")
                findViewById<EditText>(R.id.etQuantity).requestFocus()
            } else if (mCost == "") {
                findViewById<EditText>(R.id.etCost).setError("Cost required")
                findViewById<EditText>(R.id.etCost).requestFocus()
            } else {

                if (findViewById<EditText>(R.id.etTax).text.toString() == "No Tax")
                    tax = "0"
                else
                    tax = findViewById<EditText>(R.id.etTax).text.toString()

                showLoading()
                val item:Item = Item(mName, mDescription, mAdditional, mCost, tax)

                // The list entry is replaced before any Firestore write, so the local edit stays
                // even if that write fails.
                AddInvoiceActivity.selectedItems[position] = item
                // toInt cannot fail here because of the check above; it also normalizes text, so
                // "007" is stored as "7".
                AddInvoiceActivity.selectedItemsCounts[position] = mQuantity.toInt().toString()
                val cbSave = findViewById<CheckBox>(R.id.cbSave)
                // Checked: add creates a new document on every save, and the screen closes only on
                // success; on failure it stays open and shows a toast. Unchecked: the screen
                // closes at once.
                if (cbSave.isChecked) {
                    Constants.firebaseFirestore?.collection("items")
                        ?.add(item)
                        ?.addOnSuccessListener { documentReference ->
                            hideLoading()
                            finish()
                        }
                        ?.addOnFailureListener { e ->
                            hideLoading()
                            showToast("Error adding item " + e.message)
                        }
                } else {
                    finish()
                }
            }
        }
    }

    private fun showDescriptionsPopup(view: View){
        val popup = PopupMenu(this, view)

        // Adds one menu entry per listDescriptions string, in list order; the !! needs that list
        // to be non-null.
        for(i in 0..Constants.listDescriptions?.size!! -1){
            popup.menu.add(Constants.listDescriptions?.get(i))
        }

        popup.show()
        popup.setOnMenuItemClickListener {
            // "Other" makes the field editable and raises the keyboard for free text; any other
            // entry replaces the text with its title.
            if (it.title.equals("Other")) {
                findViewById<EditText>(R.id.etDescription).isFocusable = true
                findViewById<EditText>(R.id.etDescription).isFocusableInTouchMode = true
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
                findViewById<EditText>(R.id.etDescription).requestFocus()
            } else {
                findViewById<EditText>(R.id.etDescription).setText(it.title)
            }
            true
        }
    }


    private fun showTaxPopup(view: View){
        val popup = PopupMenu(this, view)
        // Id 0 is kept for "No Tax", which save turns into "0".
        popup.menu.add(Menu.NONE, 0, 1, "No Tax")
        // Item ids after "No Tax" are the tax index + 1
        for(i in 0..(Constants.business?.listTaxes?.size ?: 0) - 1){
            popup.menu.add(Menu.NONE, i + 1, 1, Constants.business?.listTaxes?.get(i)?.tax_name + " " + Constants.business?.listTaxes?.get(i)?.tax_percentage + "%")
        }
        popup.show()
        popup.setOnMenuItemClickListener {
            if(it.itemId == 0){
                findViewById<EditText>(R.id.etTax).setText(it.title)
            }
            else{
                // itemId - 1 maps back to the listTaxes index, so id 2 reads listTaxes[1]; only
                // its percentage, such as "5", goes into the field, and save stores that text as
                // the tax.
                findViewById<EditText>(R.id.etTax).setText(Constants.business?.listTaxes?.get(it.itemId - 1)?.tax_percentage)
            }
            true
        }
    }
    
}
