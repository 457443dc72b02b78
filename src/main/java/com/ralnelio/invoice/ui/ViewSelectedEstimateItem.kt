/*
 * Lets the user edit or remove one line item of an estimate. The item lives in
 * AddEstimateActivity's shared selectedItems and selectedItemsCounts lists, at the index passed as
 * the "position" extra. onCreate fills the form from those lists and wires popups that fill the
 * description and tax fields from Constants. Delete removes the entry from both lists so they stay
 * index-aligned. Save checks the fields, replaces the entry in both lists and can also add the
 * item to the Firestore "items" collection before closing.
 */
package com.ralnelio.invoice.ui

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.DocumentReference
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.ralnelio.invoice.R
import com.ralnelio.invoice.global.BaseActivity
import com.ralnelio.invoice.global.Constants
import com.ralnelio.invoice.modals.Item
import com.ralnelio.invoice.ui.AddEstimateActivity.Companion.editedEstimate
import com.ralnelio.invoice.ui.AddEstimateActivity.Companion.selectedItems
import com.ralnelio.invoice.ui.AddEstimateActivity.Companion.selectedItemsCounts

class ViewSelectedEstimateItem : BaseActivity() {
    /**
     * Tax rate stored with the saved item; set from the tax field on each save, with "No Tax"
     * stored as "0".
     */
    var tax = "0"

    /**
     * The system back press goes through confirmExit instead of closing at once; the back icon
     * below calls this too, so both paths behave the same.
     */
    override fun onBackPressed() {
        confirmExit()
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_selected_estimate_item)


        supportActionBar?.hide()

        // Used as the index into both shared lists, which must already hold an entry at this
        // index, or the reads below fail.
        val position = intent.getIntExtra("position", 0)


        findViewById<TextView>(R.id.ivTitle).setText("Update Item")
        findViewById<EditText>(R.id.etName)
            .setText(selectedItems[position].name)
        findViewById<EditText>(R.id.etDescription)
            .setText(selectedItems[position].description)
        // Offers one menu entry per description in Constants.listDescriptions, in list order.
        findViewById<EditText>(R.id.etDescription).setOnClickListener {
            val popup = PopupMenu(this, findViewById(R.id.etDescription))
            var i = 0
            val lastIndex = Constants.listDescriptions!!.size - 1
            while (i <= lastIndex) {
                popup.getMenu().add(Constants.listDescriptions?.get(i))
                i++
            }

            popup.show()
            popup.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                override fun onMenuItemClick(menuItem: MenuItem): Boolean {
                    // "Other" makes the field focusable and typeable, shows the soft keyboard and
                    // focuses it for free text. Any other entry replaces the field's text with the
                    // entry's title.
                    if (menuItem.title.equals("Other")) {
                        findViewById<EditText>(R.id.etDescription).setFocusable(true)
                        findViewById<EditText>(R.id.etDescription).setFocusableInTouchMode(true)
                        val imm = (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager)
                        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
                        findViewById<EditText>(R.id.etDescription).requestFocus()
                    } else {

                        findViewById<EditText>(R.id.etDescription).setText(menuItem.title)
                    }

                    return true
                }
            })

        }

        findViewById<EditText>(R.id.etCost)
            .setText(selectedItems[position].cost)
        findViewById<EditText>(R.id.etAdditional)
            .setText(selectedItems[position].additional)
        findViewById<EditText>(R.id.etTax)
            .setText(selectedItems[position].tax)
        // The quantity comes from the parallel counts list, which shares its index with
        // selectedItems.
        findViewById<EditText>(R.id.etQuantity).setText(
            selectedItemsCounts[position]
        )

        //setting selected currency name
        try {
            findViewById<TextView>(R.id.tvCurrencySymbol).setText(
                Constants.currencies?.get(
                    editedEstimate?.currency
                )
            )

        } catch (e: Exception) {
            findViewById<TextView>(R.id.tvCurrencySymbol).setText(
                Constants.currencies?.get(
                    Constants.business?.currency
                )
            )

        }

        // Removes the entry from both lists so they keep matching indices. The change is in the
        // shared lists, so it persists after this screen closes.
        findViewById<FloatingActionButton>(R.id.tvDelete).setOnClickListener {
            selectedItems.removeAt(position)
            selectedItemsCounts.removeAt(position)
            finish()
        }


        findViewById<EditText>(R.id.etTax).setOnClickListener {
            val popup = PopupMenu(this, findViewById(R.id.etTax))
            // Item id 0 marks "No Tax". Each tax gets id index + 1, so ids never clash and the
            // click handler can map an id back to its list index.
            popup.getMenu().add(Menu.NONE, 0, 1, "No Tax")
            // With no business or no tax list, lastIndex is -1, so the loop adds nothing and only
            // "No Tax" is offered.
            val lastIndex: Int=if(Constants.business!=null && Constants.business!!.listTaxes!=null){
                Constants.business?.listTaxes!!.size - 1
            }else{
                -1
            }

            var i = 0

            while (i <= lastIndex) {
                popup.getMenu().add(
                    Menu.NONE, i + 1, 1,
                    Constants.business?.listTaxes?.get(i)?.tax_name + " " +
                            Constants.business?.listTaxes?.get(i)?.tax_percentage + "%"
                )
                i++
            }

            popup.show()
            popup.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                override fun onMenuItemClick(menuItem: MenuItem): Boolean {


                    if(menuItem.itemId==0){
                        findViewById<EditText>(R.id.etTax).setText(menuItem.title)
                    }else{
                        // Maps the id back to its list index, for example id 3 to listTaxes[2].
                        // Only that tax's percentage goes into the field, not its name.
                        findViewById<EditText>(R.id.etTax).setText(
                            Constants.business?.listTaxes?.get(
                                menuItem.itemId-1
                            )?.tax_percentage
                        )
                    }

                    return true
                }
            })
        }


        findViewById<ImageView>(R.id.ivBack).setOnClickListener(View.OnClickListener {
            onBackPressed()
        })

        findViewById<TextView>(R.id.tvSave).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                //clear errors
                findViewById<EditText>(R.id.etName).setError(null)
                findViewById<EditText>(R.id.etDescription).setError(null)
                findViewById<EditText>(R.id.etCost).setError(null)
                findViewById<EditText>(R.id.etAdditional).setError(null)
                findViewById<EditText>(R.id.etQuantity).setError(null)

                var name=findViewById<EditText>(R.id.etName).getText().toString().trim()
                var description=findViewById<EditText>(R.id.etDescription).getText().toString().trim()
                var quantity=findViewById<EditText>(R.id.etQuantity).getText().toString().trim()
                var cost=findViewById<EditText>(R.id.etCost).getText().toString().trim()
                var additional=findViewById<EditText>(R.id.etAdditional).getText().toString().trim()


                // The checks run in this order, and only the first failing field gets an error and
                // focus before the save stops. The additional field may be left empty.
                if(name.equals("")){
                    findViewById<EditText>(R.id.etName).setError("Name required")
                    findViewById<EditText>(R.id.etName).requestFocus()
                    return
                }

                if(description.equals("")){
                    findViewById<EditText>(R.id.etDescription).setError("Description required")
                    findViewById<EditText>(R.id.etDescription).requestFocus()
                    return
                }

                // The || short-circuits, so toIntOrNull() never runs on an empty string. A quantity of
                // zero, or one too large for an Int, is rejected as well.
                if(quantity.equals("") || (quantity.toIntOrNull() ?: 0)==0){
                    findViewById<EditText>(R.id.etQuantity).setError("Quantity required")
                    findViewById<EditText>(R.id.etQuantity).requestFocus()
                    return
                }

                if(cost.equals("")){
                    findViewById<EditText>(R.id.etCost).setError("Cost required")
                    findViewById<EditText>(R.id.etCost).requestFocus()
                    return
                }




                // Whatever else the tax field holds is stored as typed, usually a percentage
                // chosen from the popup.
                if (findViewById<EditText>(R.id.etTax).getText().toString().equals("No Tax")) {
                    tax = "0"
                } else {
                    tax = findViewById<EditText>(R.id.etTax).getText().toString()
                }

                // Loading stays visible only while the Firestore write runs; both of its listeners
                // hide it.
                showLoading()
                val item = Item(
                    name, description, additional,
                    cost, tax
                )


                // Writes the edit into the shared lists before any Firestore call, so the estimate
                // keeps the change even if that write fails.
                selectedItems[position]=item
                // The quantity check passed, so this parse succeeds and gives a normalized number,
                // for example "007" is stored as "7".
                selectedItemsCounts[position]=quantity.toInt().toString()

                val checkBox = findViewById<CheckBox>(R.id.cbSave)

                // When checked, the item is also added as a new document in the Firestore "items"
                // collection, and the screen closes only after that write succeeds.
                if(checkBox.isChecked){
                    Constants.firebaseFirestore?.collection("items")?.add(item)?.addOnSuccessListener(object: OnSuccessListener<DocumentReference>{
                        override fun onSuccess(documentReference: DocumentReference?) {
                            hideLoading()
                            finish()
                        }
                    })?.addOnFailureListener(object :OnFailureListener{
                        // On failure the screen stays open with a toast, and the lists already
                        // hold the edit.
                        override fun onFailure(e: Exception) {
                            hideLoading()
                            showToast("Error adding item "+e.message)
                        }
                    })
                }else{
                    // With the box unchecked, nothing is written to Firestore and the screen
                    // closes at once.
                    finish()
                }
            }
        })

    }


}
