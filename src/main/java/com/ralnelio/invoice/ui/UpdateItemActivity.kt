/*
 * Edits or deletes one item stored in the Firestore "items" collection. onCreate reads the item
 * from a JSON extra, fills the form and attaches popup menus that fill the description and tax
 * fields from lists held in Constants. Saving checks the required fields and then writes the whole
 * item to the document named by the "itemID" extra, while deleting first asks for confirmation.
 * Both network actions check connectivity first and offer a retry dialog that calls the same
 * method again.
 */
package com.ralnelio.invoice.ui

import android.app.AlertDialog
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import com.google.gson.Gson
import com.ralnelio.invoice.R
import com.ralnelio.invoice.global.BaseActivity
import com.ralnelio.invoice.global.Constants
import com.ralnelio.invoice.modals.Item

class UpdateItemActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_item)
        supportActionBar?.hide()

        // The item comes in as Gson JSON under "itemGson" and only fills the form; the document id
        // is read separately from the "itemID" extra when saving or deleting.
        val item: Item = Gson().fromJson(intent.getStringExtra("itemGson"), Item::class.java)

        findViewById<EditText>(R.id.etName).setText(item.name)
        findViewById<EditText>(R.id.etDescription).setText(item.description)
        findViewById<EditText>(R.id.etDescription).setOnClickListener {
            val popup = PopupMenu(this, findViewById(R.id.etDescription))
            // Each shared description becomes one menu entry, in list order; an empty list gives a
            // popup with no entries.
            for (i in 0..Constants.listDescriptions!!.size - 1) {
                popup.menu.add(Constants.listDescriptions?.get(i))
            }
            popup.show()
            popup.setOnMenuItemClickListener { menuItem: MenuItem ->
                if (menuItem.title == "Other") {
                    // "Other" lets the user type a custom description
                    findViewById<EditText>(R.id.etDescription).isFocusable = true
                    // Focusability is turned on before requestFocus below, since a view that is
                    // not focusable cannot take focus.
                    findViewById<EditText>(R.id.etDescription).isFocusableInTouchMode = true
                    val imm =
                        this.getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
                    findViewById<EditText>(R.id.etDescription).requestFocus()
                } else {
                    // Any other entry copies its title straight into the description field.
                    findViewById<EditText>(R.id.etDescription).setText(menuItem.title)
                }
                true
            }
        }
        findViewById<EditText>(R.id.etCost).setText(item.cost)
        findViewById<EditText>(R.id.etAdditional).setText(item.additional)

        findViewById<EditText>(R.id.etTax).setText(item.tax)

        // The symbol is looked up in Constants.currencies by the business's currency key.
        findViewById<TextView>(R.id.tvCurrencySymbol).text =
            Constants.currencies?.get(Constants.business?.currency)
        findViewById<EditText>(R.id.etTax).setOnClickListener {
            val popup = PopupMenu(this, findViewById(R.id.etTax))
            // Item id 0 is "No Tax"; tax entries use their list index + 1
            popup.menu.add(
                Menu.NONE,
                0,
                1,
                "No Tax",
            )
            // The upper bound is size minus 1, or -1 when the business or its tax list is null, so
            // 0..-1 runs no times and only "No Tax" is shown. With three taxes, the menu ids are
            // 1, 2 and 3 for list indexes 0, 1 and 2.
            for (i in 0..(Constants.business?.listTaxes?.size?.minus(1) ?: -1)) {
                // Each label joins name and percentage, for example "VAT" and "15" give "VAT 15%".
                popup.menu.add(
                    Menu.NONE,
                    i + 1,
                    1,
                    Constants.business?.listTaxes?.get(i)?.tax_name + " " + Constants.business?.listTaxes?.get(
                        i
                    )?.tax_percentage + "%"
                )
            }
            popup.show()
            popup.setOnMenuItemClickListener { menuItem: MenuItem ->
                if (menuItem.itemId == 0) {
                    findViewById<EditText>(R.id.etTax).setText(menuItem.title)
                } else {
                    findViewById<EditText>(R.id.etTax).setText(Constants.business?.listTaxes?.get(menuItem.itemId - 1)?.tax_percentage)
                }
                true
            }
        }


        findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            onBackPressed()
        }
        findViewById<TextView>(R.id.tvSave).setOnClickListener {
            updateItem()
        }
        findViewById<ImageView>(R.id.tvDelete).setOnClickListener {
            confirmDelete()
        }
    }


    /**
     * Checks name, then description, then cost, and stops at the first empty one, which gets an
     * error and focus. The additional and tax fields may stay empty.
     */
    private fun updateItem() {
        if (!isNetworkConnected()) {
            noInternetAlertBuilder().setPositiveButton(getString(R.string.retry)) { dialog, _ ->
                updateItem()
            }
                .setNegativeButton(getString(R.string.cancel)) { dialog, _ ->
                }.create().show()
            return
        }

        val itemID: String? = intent.getStringExtra("itemID")

        // Errors from an earlier attempt are cleared, so that only the field failing now shows a
        // message.
        findViewById<EditText>(R.id.etName).error = null
        findViewById<EditText>(R.id.etDescription).error = null
        findViewById<EditText>(R.id.etCost).error = null
        findViewById<EditText>(R.id.etAdditional).error = null
        val name: String = findViewById<EditText>(R.id.etName).text.toString().trim()
        val description: String = findViewById<EditText>(R.id.etDescription).text.toString().trim()
        val cost: String = findViewById<EditText>(R.id.etCost).text.toString().trim()
        val additional: String = findViewById<EditText>(R.id.etAdditional).text.toString().trim()
        val tax: String = findViewById<EditText>(R.id.etTax).text.toString().trim()
        if (name == "") {
            findViewById<EditText>(R.id.etName).error = "Name required"
            findViewById<EditText>(R.id.etName).requestFocus()
            return
        }
        if (description == "") {
            findViewById<EditText>(R.id.etDescription).error = "Description required"
            findViewById<EditText>(R.id.etDescription).requestFocus()
            return
        }
        if (cost == "") {
            findViewById<EditText>(R.id.etCost).error = "Cost required"
            findViewById<EditText>(R.id.etCost).requestFocus()
            return
        }
        showLoading()
        // The Item constructor takes additional before cost, which is not the order the form reads
        // them in.
        val item: Item = Item(name, description, additional, cost, tax)
        // set replaces the whole document with this item. On success the screen stays open, so the
        // user can keep editing.
        Constants.firebaseFirestore?.collection("items")?.document(itemID!!)?.set(item)
            ?.addOnSuccessListener {
                hideLoading()
                showToast("Success")
            }?.addOnFailureListener {
                hideLoading()
                showToast("Error updating item ${it.message}")
            }


    }

    private fun confirmDelete() {
        // Only the Delete button calls deleteItem; Cancel just closes the dialog.
        AlertDialog.Builder(this)
            .setTitle("Confirm Deletion")
            .setMessage("Are you sure you want to delete this item ?")
            .setPositiveButton("Delete") { dialog, _ ->
                deleteItem()
            }
            .setNegativeButton("Cancel") { dialog, _ ->
            }.create().show()
    }

    private fun deleteItem() {
        if (!isNetworkConnected()) {
            noInternetAlertBuilder().setPositiveButton(getString(R.string.retry)) { dialog, _ ->
                deleteItem()
            }
                .setNegativeButton(getString(R.string.cancel)) { dialog, _ ->
                }.create().show()
            return
        }

        val itemID: String? = intent.getStringExtra("itemID")
        showLoading()
        // On success the activity finishes without calling hideLoading, because the screen closes
        // anyway. On failure the loading indicator is hidden and the user stays on the screen.
        Constants.firebaseFirestore?.collection("items")?.document(itemID!!)?.delete()
            ?.addOnSuccessListener {
                showToast("Deleted")
                finish()
            }?.addOnFailureListener {
                hideLoading()
                showToast("Error deleting item ${it.message}")
            }
    }
}
