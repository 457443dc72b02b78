/*
 * Lists the items passed in the launching intent so one can be picked. The selected ids and the
 * serialized item list come from extras and go to ItemsListAdapter in its "pickItem" mode.
 */
package com.ralnelio.invoice.ui

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.ralnelio.invoice.R
import com.ralnelio.invoice.adapter.ItemsListAdapter
import com.ralnelio.invoice.modals.Item
import androidx.appcompat.app.AppCompatActivity

class PickProductActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pick_product)

        supportActionBar?.title = "Select Product"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val selectedItemIds = intent.getStringArrayListExtra("alItemsIds")
        // The list arrives inside a nested bundle under the ARRAYLIST key and is cast back to
        // ArrayList<Item>.
        val items = intent.getBundleExtra("alItems")?.getSerializable("ARRAYLIST")  as ArrayList<Item>

        // The list is always shown and the empty-state layout always hidden, whatever the item
        // count.
        findViewById<RecyclerView>(R.id.rvItems)?.visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.llNoItems)?.visibility = View.GONE

        findViewById<RecyclerView>(R.id.rvItems)?.adapter = ItemsListAdapter(this, items, selectedItemIds, "pickItem")
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            android.R.id.home -> {
                onBackPressed()
            }
        }
        // super runs for every item, home included, after onBackPressed.
        return super.onOptionsItemSelected(item)
    }
}
