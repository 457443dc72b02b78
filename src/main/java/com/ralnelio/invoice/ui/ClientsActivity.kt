/*
 * Shows the clients in Firestore's "clients" collection, sorted by name ascending, as a live list,
 * and keeps the shared client lists in Constants up to date with each snapshot. onCreate registers
 * a snapshot listener and keeps its handle in registration so that onDestroy can remove it. Each
 * event rebuilds parallel lists of Client objects and document ids and publishes them to
 * Constants. It then either sets a new ClientsListAdapter in "pick" mode or shows the empty panel.
 */
package com.ralnelio.invoice.ui

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.ralnelio.invoice.R
import com.ralnelio.invoice.adapter.ClientsListAdapter
import com.ralnelio.invoice.global.BaseActivity
import com.ralnelio.invoice.global.Constants
import com.ralnelio.invoice.modals.Client

class ClientsActivity : BaseActivity() {
    /**
     * Handle returned by addSnapshotListener; it stays null when Constants.firebaseFirestore is
     * null, and onDestroy then has nothing to remove.
     */
    var registration: ListenerRegistration? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_clients)
        supportActionBar?.hide()

        findViewById<ImageView>(R.id.ivBack).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onBackPressed()
            }
        })

        registration = Constants.firebaseFirestore?.collection("clients")?.orderBy("name", Query.Direction.ASCENDING)
            ?.addSnapshotListener(object : EventListener<QuerySnapshot> {
                override fun onEvent(values: QuerySnapshot?, error: FirebaseFirestoreException?) {

                    // The two lists are filled together, so index i of alClientsIds is the
                    // document id of the client at index i.
                    var alClients = arrayListOf<Client>()
                    var alClientsIds = arrayListOf<String>()
                    if (values != null) {
                        values.forEach { snapshot ->
                            val client: Client = snapshot.toObject(Client::class.java)
                            alClients.add(client)
                            alClientsIds.add(snapshot.id)
                        }

                        Constants.alClients = alClients
                        Constants.alClientsIds = alClientsIds
                    }

                    // A null snapshot leaves alClients empty, but the else-if then skips the empty
                    // panel, so whatever was on screen stays.
                    if(alClients.size>0){
                        findViewById<RecyclerView>(R.id.rvAll)?.visibility = View.VISIBLE
                        findViewById<LinearLayout>(R.id.llNoAll)?.visibility = View.GONE
                        // A fresh adapter is built on every event rather than updating the old
                        // one.
                        findViewById<RecyclerView>(R.id.rvAll)?.adapter = ClientsListAdapter(this@ClientsActivity, alClients, alClientsIds, "pick")
                    } else if (values != null) {
                        findViewById<RecyclerView>(R.id.rvAll)?.visibility = View.GONE
                        findViewById<LinearLayout>(R.id.llNoAll)?.visibility = View.VISIBLE
                    }

                }
            })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removing the listener stops later events from touching views of a destroyed activity.
        registration?.remove()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if(item.itemId == android.R.id.home){
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }
}
