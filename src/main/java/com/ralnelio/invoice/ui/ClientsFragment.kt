/*
 * Lists every client from Firestore in "view" mode inside HomeActivity, lets the host's search
 * field filter the list by name, and points the host's floating button at AddClientActivity.
 * onCreateView resets the search field and calls getClients. That either shows a retry/cancel
 * no-internet dialog or registers a snapshot listener ordered by name. Each snapshot refills the
 * shared Constants.alClients and alClientsIds lists, rebinds the RecyclerView and replaces the
 * search TextWatcher. onDestroyView detaches both the Firestore listener and the watcher. The
 * casts in onCreateView and onDestroyView throw if the context is not a HomeActivity.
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
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.ralnelio.invoice.R
import com.ralnelio.invoice.adapter.ClientsListAdapter
import com.ralnelio.invoice.global.BaseFragment
import com.ralnelio.invoice.global.Constants
import com.ralnelio.invoice.modals.Client

class ClientsFragment : BaseFragment() {
    /**
     * Root view from onCreateView; the listener finds rvAll and llNoAll through it, and the safe
     * calls make those lookups do nothing while it is null.
     */
    var v: View? = null
    var registration: ListenerRegistration? = null
    /**
     * The watcher currently attached to etSearch. Each snapshot removes it before adding a new
     * one, so only one watcher at a time rebinds the list.
     */
    var searchWatcher: TextWatcher? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?): View?{

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        v = inflater.inflate(R.layout.fragment_clients, container, false)

        (context as HomeActivity).findViewById<EditText>(R.id.etSearch).hint = "Search Client Name"
        (context as HomeActivity).findViewById<EditText>(R.id.etSearch).setText("")

        (activity as HomeActivity).findViewById<FloatingActionButton>(R.id.fab).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val intent = Intent(activity, AddClientActivity::class.java)
                intent.putExtra("from", "AddClient")
                startActivity(intent)
            }
        })

        // v is already assigned here, so a snapshot delivered from now on can find the list views.
        getClients()

        return v
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops snapshot events from arriving after the fragment's view is gone.
        registration?.remove()
        (context as HomeActivity).findViewById<EditText>(R.id.etSearch).removeTextChangedListener(searchWatcher)
    }

    private fun getClients() {
        // Retry calls getClients again, so the check repeats until a connection is found. Cancel
        // finishes the activity and removes its task, and setCancelable(false) leaves no third way
        // out.
        if (!isNetworkConnected()) {
            (activity as HomeActivity).noInternetAlertBuilder()
                .setPositiveButton(
                    getString(R.string.retry),
                    object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface?, which: Int) {
                            getClients()
                        }
                    })
                .setNegativeButton(getString(R.string.cancel),
                    object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface?, which: Int) {
                            activity?.finishAndRemoveTask()
                        }
                    })
                .setCancelable(false).create().show()

        }
        else {
            registration = Constants.firebaseFirestore?.collection(Constants.CLIENTS)
                ?.orderBy("name", Query.Direction.ASCENDING)
                ?.addSnapshotListener(object : EventListener<QuerySnapshot> {
                    override fun onEvent(
                        values: QuerySnapshot?,
                        error: FirebaseFirestoreException?
                    ) {

                        // An error leaves the shared lists and the list shown as they were.
                        if (error != null) return
                        // Both shared lists are replaced before the null check, so a null snapshot
                        // without an error empties them but leaves the screen unchanged.
                        Constants.alClients = arrayListOf()
                        Constants.alClientsIds = arrayListOf()
                        if (values == null) {
                            return
                        }
                        values.forEach { snapshot ->
                            val client: Client = snapshot.toObject(Client::class.java)
                            Constants.alClients?.add(client)
                            Constants.alClientsIds?.add(snapshot.id)
                        }

                        // Non-empty result: show the list and hide the empty panel; otherwise the
                        // else branch does the reverse.
                        if (Constants.alClients!!.size > 0) {

                            v?.findViewById<RecyclerView>(R.id.rvAll)?.visibility = View.VISIBLE
                            v?.findViewById<LinearLayout>(R.id.llNoAll)?.visibility = View.GONE

                            Constants.alClients?.sortBy { it.name }

                            v?.findViewById<RecyclerView>(R.id.rvAll)?.adapter =
                                ClientsListAdapter(
                                    activity,
                                    Constants.alClients,
                                    Constants.alClientsIds,
                                    "view"
                                )

                            // A failed HomeActivity cast lands in the catch, so the list is still
                            // shown and only the search hookup is skipped.
                            try {
                                (context as HomeActivity).findViewById<EditText>(R.id.etSearch).removeTextChangedListener(searchWatcher)
                                (context as HomeActivity).findViewById<EditText>(R.id.etSearch).addTextChangedListener(object : TextWatcher {
                                    override fun onTextChanged(
                                        s: CharSequence,
                                        start: Int,
                                        before: Int,
                                        count: Int
                                    ) {

                                        // Example: clients Alpha, Beta and Alpine with ids a, b
                                        // and c; typing "al" keeps Alpha and Alpine with ids a and
                                        // c.
                                        var filteredClients = arrayListOf<Client>()
                                        var filteredClientIds = arrayListOf<String>()

                                        // Blank or whitespace-only text shows everything;
                                        // filteredClients then refers to the shared list itself
                                        // rather than a copy.
                                        if(s.toString().trim() == ""){
                                            filteredClients = Constants.alClients!!
                                            filteredClientIds = Constants.alClientsIds!!
                                        }
                                        else{
                                            for (client in Constants.alClients!!) {
                                                // contains matches the text anywhere in the name,
                                                // ignoring case, so "pin" also finds Alpine.
                                                if (client.name.contains(s, ignoreCase = true)) {
                                                    filteredClients.add(client)
                                                    // The id is taken from the client's position in the
                                                    // shared list, which is the same position in
                                                    // alClientsIds because both were filled in one pass.
                                                    filteredClientIds.add(
                                                        Constants.alClientsIds?.get(
                                                            Constants.alClients!!.indexOf(client)
                                                        )!!
                                                    )
                                                }
                                            }
                                        }

                                        // A new adapter is built on every keystroke, from the
                                        // filtered lists or from the full shared ones.
                                        v?.findViewById<RecyclerView>(R.id.rvAll)?.adapter =
                                            ClientsListAdapter(
                                                activity,
                                                filteredClients,
                                                filteredClientIds,
                                                "view"
                                            )

                                    }

                                    // Only onTextChanged does any work; the other two callbacks
                                    // must exist but are left empty.
                                    override fun beforeTextChanged(
                                        s: CharSequence,
                                        start: Int,
                                        count: Int,
                                        after: Int
                                    ) {

                                    }

                                    override fun afterTextChanged(s: Editable) {

                                    }
                                }.also { searchWatcher = it })
                            }
                            catch (e: Exception){
                                // search field is skipped when the host is not a HomeActivity
                            }


                        }
                        else {
                            // No clients: hide the list and show the empty panel.
                            v?.findViewById<RecyclerView>(R.id.rvAll)?.visibility = View.GONE
                            v?.findViewById<LinearLayout>(R.id.llNoAll)?.visibility = View.VISIBLE
                        }
                    }
                })
        }
    }
}
