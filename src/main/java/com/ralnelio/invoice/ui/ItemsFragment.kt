/*
 * Shows the Firestore "items" collection as a live list sorted by name inside HomeActivity, and
 * filters it from the activity's shared search field. onCreateView inflates the layout, clears and
 * relabels the search field, points the floating button at AddItemActivity and calls getItems.
 * getItems shows a retry dialog when offline; otherwise it registers a snapshot listener. On each
 * snapshot the listener rebuilds the item and id lists, the adapter and the search watcher.
 * onDestroyView removes that listener and watcher, because both capture this fragment's view.
 */
package com.ralnelio.invoice.ui

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.ralnelio.invoice.R
import com.ralnelio.invoice.adapter.ItemsListAdapter
import com.ralnelio.invoice.global.BaseFragment
import com.ralnelio.invoice.global.Constants
import com.ralnelio.invoice.modals.Item

class ItemsFragment : BaseFragment() {

    /**
     * Root view, kept so that the snapshot and search callbacks, which run later, can find the
     * list and empty-state views.
     */
    var v: View? = null
    /**
     * Handle of the Firestore snapshot listener, set by getItems and removed in onDestroyView.
     */
    var registration: ListenerRegistration? = null
    /**
     * Watcher currently attached to the shared search field. It is kept so it can be detached
     * before a new one is added and when the view is destroyed.
     */
    var searchWatcher: TextWatcher? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        v = inflater.inflate(R.layout.fragment_items, container, false)

        (context as HomeActivity).findViewById<EditText>(R.id.etSearch).hint = "Search Item Name"
        (context as HomeActivity).findViewById<EditText>(R.id.etSearch).setText("")

        (activity as HomeActivity).findViewById<FloatingActionButton>(R.id.fab).setOnClickListener {
            val intent =  Intent(activity, AddItemActivity::class.java)
            intent.putExtra("from", "AddItem")
            startActivity(intent)
        }
        getItems()
        return v
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The search field belongs to the activity and outlives this view, so its watcher must be
        // detached here as well.
        registration?.remove()
        (context as HomeActivity).findViewById<EditText>(R.id.etSearch).removeTextChangedListener(searchWatcher)
    }

    //to get all items from firebase
    private fun getItems() {
        // When offline, a non-cancelable dialog appears: retry calls getItems again, cancel closes
        // the whole task. The method then returns without registering a listener.
        if (!isNetworkConnected()) {
            (activity as HomeActivity).noInternetAlertBuilder()
                .setPositiveButton(getString(R.string.retry)) { _: DialogInterface, _: Int ->
                    getItems()
                }
                .setNegativeButton(getString(R.string.cancel))
                { _: DialogInterface, _: Int ->
                    activity?.finishAndRemoveTask()
                }
                .setCancelable(false)
                .create()
                .show()
            return
        }

        // The listener fires once with the current data and again on every change, so the lists,
        // adapter and watcher are rebuilt from scratch each time.
        registration = Constants.firebaseFirestore?.collection("items")?.orderBy("name", Query.Direction.ASCENDING)?.addSnapshotListener { snapshotNew, e ->
            val alItems = arrayListOf<Item>()
            // Ids are kept in a list parallel to alItems: index i of one belongs to index i of the
            // other, and the adapter and filter depend on that pairing.
            val alItemsIds = arrayListOf<String>()

            snapshotNew?.forEach { document ->
                alItems.add(document.toObject(Item::class.java))
                alItemsIds.add(document.id)
            }
            // A null snapshot, as on an error callback, or an empty collection goes to the
            // empty-state branch.
            if (alItems.isNotEmpty()) {
                v?.findViewById<RecyclerView>(R.id.rvItems)?.visibility = View.VISIBLE
                v?.findViewById<LinearLayout>(R.id.llNoItems)?.visibility = View.GONE
                v?.findViewById<RecyclerView>(R.id.rvItems)?.adapter = ItemsListAdapter(activity, alItems, alItemsIds, "getItems")
                try {
                    (context as HomeActivity).findViewById<EditText>(R.id.etSearch).removeTextChangedListener(searchWatcher)
                    (context as HomeActivity).findViewById<EditText>(R.id.etSearch).addTextChangedListener(object : TextWatcher {
                        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                            var alItemsFiltered = arrayListOf<Item>()
                            var alItemsIdsFiltered = arrayListOf<String>()
                            // A blank or whitespace-only query restores the full lists; for
                            // example "  " shows every item.
                            if (s.toString().trim() == "") {
                                alItemsFiltered = alItems
                                alItemsIdsFiltered = alItemsIds
                            } else {
                                alItems.forEach { item ->
                                    if (item.name.contains(s, true)) {
                                        alItemsFiltered.add(item)
                                        alItemsIdsFiltered.add(alItemsIds[alItems.indexOf(item)])
                                    }
                                }
                            }
                            // A new adapter is created on every text change instead of updating
                            // the current one.
                            v?.findViewById<RecyclerView>(R.id.rvItems)?.adapter = ItemsListAdapter(activity, alItemsFiltered,
                                alItemsIdsFiltered, "getItems")
                        }
                        override fun beforeTextChanged(s: CharSequence, start: Int,count: Int, after: Int) {
                        }
                        override fun afterTextChanged(s: Editable) {
                        }
                    }.also { searchWatcher = it })
                } catch (e: Exception) {
                }
            } else {
                v?.findViewById<RecyclerView>(R.id.rvItems)?.visibility = View.GONE
                v?.findViewById<LinearLayout>(R.id.llNoItems)?.visibility = View.VISIBLE
            }
        }
    }
}
