/*
 * Shows the Firestore "items" collection, ordered by name, as a live list that switches to an
 * empty-state view when the collection has no documents. A snapshot listener registered in
 * onCreate rebuilds the items and their document IDs from every snapshot and installs a new
 * ItemsListAdapter in "pickItem" mode. The listener's handle is kept in registration so that
 * onDestroy can detach it.
 */
package com.ralnelio.invoice.ui

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.ralnelio.invoice.R
import com.ralnelio.invoice.adapter.ItemsListAdapter
import com.ralnelio.invoice.global.BaseActivity
import com.ralnelio.invoice.global.Constants
import com.ralnelio.invoice.modals.Item
import kotlinx.android.synthetic.main.activity_items.*

class ItemsActivity : BaseActivity() {
    // Stays null if the Firestore instance is null; then no listener is attached and onDestroy has
    // nothing to remove.
    var registration: ListenerRegistration? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_items)
        supportActionBar?.hide()

        ivBack.setOnClickListener {
            onBackPressed()
        }

        // The listener fires once with the current results and then on every change. It is
        // removed in onDestroy.
        registration = Constants.firebaseFirestore?.collection("items")?.orderBy("name", Query.Direction.ASCENDING)?.addSnapshotListener(object :
            EventListener<QuerySnapshot> {
            override fun onEvent(value: QuerySnapshot?, error: FirebaseFirestoreException?) {
                val itemList = ArrayList<Item>()
                val idList = ArrayList<String>()
                // Both lists are filled in the same loop, so index i in each refers to the same
                // document; a null snapshot leaves both empty.
                value?.forEach { document->
                    itemList.add(document.toObject(Item::class.java))
                    idList.add(document.id)
                }
                // An empty result shows the no-items view instead of the list; an error changes
                // nothing on screen.
                if (itemList.size > 0) {
                    rvItems?.visibility = View.VISIBLE
                    llNoItems?.visibility = View.GONE
                    // A fresh adapter is built from each full snapshot rather than applying only
                    // the changed documents.
                    rvItems?.adapter = ItemsListAdapter(this@ItemsActivity, itemList, idList, "pickItem")
                } else if (value != null) {
                    rvItems?.visibility = View.GONE
                    llNoItems?.visibility = View.VISIBLE
                }
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaching stops further callbacks into the views of a destroyed activity.
        registration?.remove()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            android.R.id.home -> {
                onBackPressed()
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
