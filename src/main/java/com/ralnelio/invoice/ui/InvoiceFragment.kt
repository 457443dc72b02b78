/*
 * Shows the invoices in three swipeable tabs (all, pending and paid), filled from a live Firestore
 * query, and checks a daily free limit before the add button opens the invoice editor.
 * onCreateView wires the pager, the tab headers and the activity's button, then calls getInvoices.
 * Each snapshot rebuilds the shared lists in Constants, splits invoices by isPaid, and installs
 * one search TextWatcher per tab on the activity's etSearch field. select keeps header styling and
 * pager position in step, whether a tab is tapped or swiped. onDestroyView removes the snapshot
 * registration and the stored watchers, so those fields must always hold the most recently added
 * watcher.
 */
package com.ralnelio.invoice.ui

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.ralnelio.invoice.R
import com.ralnelio.invoice.adapter.InvoicesListAdapter
import com.ralnelio.invoice.global.BaseFragment
import com.ralnelio.invoice.global.Constants.IS_PREMIUM_MEMBER
import com.ralnelio.invoice.global.Constants.alInvoices
import com.ralnelio.invoice.global.Constants.alInvoicesIds
import com.ralnelio.invoice.global.Constants.alInvoicesNumbers
import com.ralnelio.invoice.global.Constants.firebaseFirestore
import com.ralnelio.invoice.global.Constants.settingsDB
import com.ralnelio.invoice.modals.Invoice

import java.text.SimpleDateFormat
import java.util.Date

/**
 * Listens to its own pager so swipes can restyle the tab headers. The context and activity are
 * cast to HomeActivity in several places, so it only works when hosted there.
 */
class InvoiceFragment : BaseFragment(), ViewPager.OnPageChangeListener {
    /**
     * Root view inflated in onCreateView; every later lookup goes through it with ?., so a lookup
     * made while it is null does nothing.
     */
    var v: View? = null
    /**
     * Handle returned by addSnapshotListener, kept so onDestroyView can stop the callbacks that
     * write into this fragment's views.
     */
    var registration: ListenerRegistration? = null
    /**
     * The latest search watcher for each tab, kept so the next snapshot and onDestroyView can
     * remove it; without the stored reference, every snapshot would stack one more watcher on the
     * shared search field.
     */
    var allWatcher: TextWatcher? = null
    var pendingWatcher: TextWatcher? = null
    var paidWatcher: TextWatcher? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        v = inflater.inflate(R.layout.fragment_invoice, container, false)
        // The search field belongs to the activity and is shared across screens, so its hint is
        // reset and its text cleared to stop a previous filter from carrying over.
        val searchView = (context as HomeActivity).findViewById<EditText>(R.id.etSearch)
        searchView.hint = "Search Client Name"
        (context as HomeActivity).findViewById<EditText>(R.id.etSearch).setText("")
        v?.let {
            it.findViewById<ViewPager>(R.id.vpInvoice)?.let {
                // The limit is one less than the number of pages, so with three pages it is 2 and
                // no page leaves memory. ViewPagerAdapter hands out views already in the layout
                // and does not override destroyItem, whose PagerAdapter default throws, so keeping
                // every page alive matters.
                it.offscreenPageLimit = v!!.findViewById<ViewPager>(R.id.vpInvoice).childCount - 1
            }
        }
        v?.let {
            it.findViewById<ViewPager>(R.id.vpInvoice)?.let {
                // The adapter creates no views; see ViewPagerAdapter.
                it.adapter = ViewPagerAdapter()
            }
        }
        (activity as HomeActivity).findViewById<FloatingActionButton>(R.id.fab).setOnClickListener {
            // The button belongs to the activity and its listener is replaced each time this view
            // is created. Non-premium users go through the daily limit check; premium users open
            // the editor directly.
            if (!IS_PREMIUM_MEMBER) {
                getInvoiceOfToday()
            } else {
                goTo(AddInvoiceActivity::class.java, false)
            }
        }
        v?.let {
            it.findViewById<ViewPager>(R.id.vpInvoice)?.let {
                // Swipes reach onPageSelected, which calls select so the headers follow the page.
                it.addOnPageChangeListener(this)
            }
        }
        // Starts the live listener; select(0) then highlights the first header and shows the first
        // page before any data arrives.
        getInvoices()
        select(0)
        v?.let {
            it.findViewById<TextView>(R.id.tvAll)?.let {
                // Header indices must match the page order in ViewPagerAdapter.instantiateItem: 0
                // all, 1 outstanding, 2 paid.
                it.setOnClickListener { select(0) }
            }
        }
        v?.let {
            it.findViewById<TextView>(R.id.tvPending)?.let {
                it.setOnClickListener { select(1) }
            }
        }
        v?.let {
            it.findViewById<TextView>(R.id.tvPaid)?.let {
                it.setOnClickListener { select(2) }
            }
        }
        return v
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops Firestore callbacks, then detaches the watchers so the activity's search field no
        // longer calls into this fragment's views.
        registration?.remove()
        (context as HomeActivity).findViewById<EditText>(R.id.etSearch).removeTextChangedListener(allWatcher)
        (context as HomeActivity).findViewById<EditText>(R.id.etSearch).removeTextChangedListener(pendingWatcher)
        (context as HomeActivity).findViewById<EditText>(R.id.etSearch).removeTextChangedListener(paidWatcher)
    }

    /**
     * With no network, shows a dialog that cannot be dismissed: retry calls this method again, and
     * cancel closes the whole task. Otherwise it registers a snapshot listener on the invoices
     * collection.
     */
    private fun getInvoices() {
        if (!isNetworkConnected()) {
            (activity as HomeActivity).noInternetAlertBuilder()
                .setPositiveButton(getString(R.string.retry)) { _, _ -> getInvoices() }
                .setNegativeButton(getString(R.string.cancel)) { _, _ -> activity?.finishAndRemoveTask() }
                .setCancelable(false)
                .create().show()
            return
        }
        firebaseFirestore?.let {
            it.collection("invoices")?.let {
                // Descending invoice_number order carries into every tab, because the lists below
                // are filled in snapshot order.
                it.orderBy("invoice_number", Query.Direction.DESCENDING)?.let {
                    // Each callback carries the full query result, so everything below is rebuilt
                    // from scratch rather than patched.
                    registration = it.addSnapshotListener(EventListener<QuerySnapshot?> { value, e ->
                        // An error leaves the shared lists and the tabs as they were.
                        if (e != null) return@EventListener
                        // New list instances replace the shared ones instead of clearing them.
                        // Adapters built from the previous snapshot keep their old lists. The
                        // all-tab watcher reads alInvoices on each keystroke, so it always sees
                        // the current list.
                        alInvoices = ArrayList<Invoice>()
                        alInvoicesIds = ArrayList<String>()
                        alInvoicesNumbers = ArrayList<Int>()
                        val pendingInvoicesList = ArrayList<Invoice>()
                        val pendingInvoicesIdList = ArrayList<String>()
                        val paidInvoicesList = ArrayList<Invoice>()
                        val paidInvoicesIdList = ArrayList<String>()
                        value?.let {
                            for (document in it) {
                                // Maps the document's fields onto an Invoice.
                                val invoice = document.toObject(Invoice::class.java)
                                alInvoices?.let {
                                    it.add(invoice)
                                }
                                alInvoicesIds?.let {
                                    // Ids are added at the same index as their invoices, so
                                    // alInvoicesIds[i] is the document id of alInvoices[i]; the
                                    // search watchers rely on this parallel indexing.
                                    it.add(document.id)
                                }
                                alInvoicesNumbers?.let {
                                    // A null number becomes 0 and "12" becomes 12; a non-numeric
                                    // value makes toInt throw NumberFormatException inside the
                                    // listener.
                                    it.add((invoice.invoice_number ?: "0").toInt())
                                }
                                // Every invoice lands in the all list and in exactly one of
                                // pending or paid, chosen by isPaid.
                                if (!invoice.isPaid) {
                                    pendingInvoicesList.add(invoice)
                                    pendingInvoicesIdList.add(document.id)
                                } else {
                                    paidInvoicesList.add(invoice)
                                    paidInvoicesIdList.add(document.id)
                                }
                            }
                            // Non-null here because it was assigned just above; an empty result
                            // hides the list and shows the empty placeholder.
                            alInvoices!!.let {
                                if (it.size > 0) {
                                    v?.findViewById<RecyclerView>(R.id.rvAll)?.let {
                                        it.visibility = View.VISIBLE
                                    }
                                    v?.findViewById<LinearLayout>(R.id.llNoAll)?.let {
                                        it.visibility = View.GONE
                                    }
                                    v?.findViewById<RecyclerView>(R.id.rvAll)?.let {
                                        // A fresh adapter replaces the old one on every snapshot.
                                        it.adapter = InvoicesListAdapter(activity, alInvoices, alInvoicesIds)
                                    }
                                    // The old all-tab watcher is removed before the new one is
                                    // added, so at most one stays attached. Any exception, such as
                                    // the HomeActivity cast failing once the fragment is detached,
                                    // is swallowed and the tab simply has no search.
                                    try {
                                        (context as HomeActivity).findViewById<EditText>(R.id.etSearch).removeTextChangedListener(allWatcher)
                                        (context as HomeActivity).findViewById<EditText>(R.id.etSearch).addTextChangedListener(object : TextWatcher{
                                            // Runs on every edit. Blank text, after trimming,
                                            // restores the full list; otherwise it keeps invoices
                                            // whose client name contains the text, ignoring case,
                                            // so "ann" matches "Joanna". Invoices with no client
                                            // or no name never match.
                                            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                                                var filterInvoices = arrayListOf<Invoice>()
                                                var filterInvoicesIds = arrayListOf<String>()
                                                if (s.toString().trim()=="") {
                                                    filterInvoices = alInvoices!!
                                                    filterInvoicesIds = alInvoicesIds!!
                                                } else {
                                                    for (invoice in alInvoices!!){
                                                        if (invoice.client?.name?.contains(s, true) == true){
                                                            filterInvoices.add(invoice)
                                                            // indexOf returns the first position whose element
                                                            // equals this invoice, and the id is read from the
                                                            // same position in the parallel id list.
                                                            filterInvoicesIds.add(alInvoicesIds!![alInvoices!!.indexOf(invoice)])
                                                        }
                                                    }
                                                }
                                                // A new adapter is built for each keystroke.
                                                v?.findViewById<RecyclerView>(R.id.rvAll)?.let {
                                                    it.adapter = InvoicesListAdapter(activity, filterInvoices, filterInvoicesIds)
                                                }
                                            }

                                            // Only onTextChanged filters; the other two callbacks
                                            // exist because TextWatcher requires them.
                                            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                                            }

                                            override fun afterTextChanged(s: Editable) {
                                            }
                                        }.also { allWatcher = it })
                                    } catch (e: Exception) {
                                    }
                                } else {
                                    // No invoices: the list is hidden and its placeholder shown.
                                    v?.findViewById<RecyclerView>(R.id.rvAll)?.let {
                                        it.visibility = View.GONE
                                    }
                                    v?.findViewById<LinearLayout>(R.id.llNoAll)?.let {
                                        it.visibility = View.VISIBLE
                                    }
                                }
                            }

                            // Pending tab follows the same pattern as the all tab, using this
                            // callback's local lists.
                            if (pendingInvoicesList.size > 0) {
                                v?.findViewById<RecyclerView>(R.id.rvPending)?.let {
                                    it.visibility = View.VISIBLE
                                }
                                v?.findViewById<LinearLayout>(R.id.llNoPending)?.let {
                                    it.visibility = View.GONE
                                }
                                v?.findViewById<RecyclerView>(R.id.rvPending)?.let {
                                    it.adapter = InvoicesListAdapter(
                                        activity,
                                        pendingInvoicesList,
                                        pendingInvoicesIdList
                                    )
                                }
                                // Unlike the all-tab watcher, this one captures this snapshot's
                                // local pending lists, so it filters that data until the next
                                // snapshot replaces the watcher.
                                try {
                                    (context as HomeActivity).findViewById<EditText>(R.id.etSearch).removeTextChangedListener(pendingWatcher)
                                    (context as HomeActivity).findViewById<EditText>(R.id.etSearch).addTextChangedListener(object : TextWatcher{
                                        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                                            var filterInvoices = arrayListOf<Invoice>()
                                            var filterInvoicesIds = arrayListOf<String>()
                                            // Blank search restores the full pending list.
                                            if (s.toString().trim()=="") {
                                                filterInvoices = pendingInvoicesList
                                                filterInvoicesIds = pendingInvoicesIdList
                                            } else {
                                                for (invoice in pendingInvoicesList){
                                                    if (invoice.client?.name?.contains(s, true) == true){
                                                        filterInvoices.add(invoice)
                                                        // Looks up the id at the invoice's position in the
                                                        // pending list, which mirrors the pending id list
                                                        // index for index.
                                                        filterInvoicesIds.add(pendingInvoicesIdList[pendingInvoicesList.indexOf(invoice)])
                                                    }
                                                }
                                            }
                                            v?.findViewById<RecyclerView>(R.id.rvPending)?.let {
                                                it.adapter = InvoicesListAdapter(activity, filterInvoices, filterInvoicesIds)
                                            }
                                        }

                                        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                                        }

                                        override fun afterTextChanged(s: Editable) {
                                        }
                                    }.also { pendingWatcher = it })
                                } catch (e: Exception) {
                                }
                            } else {
                                v?.findViewById<RecyclerView>(R.id.rvPending)?.let {
                                    it.visibility = View.GONE
                                }
                                v?.findViewById<LinearLayout>(R.id.llNoPending)?.let {
                                    it.visibility = View.VISIBLE
                                }
                            }

                            // Paid tab mirrors the pending tab with the paid lists.
                            if (paidInvoicesList.size > 0) {
                                v?.findViewById<RecyclerView>(R.id.rvPaid)?.let {
                                    it.visibility = View.VISIBLE
                                }
                                v?.findViewById<LinearLayout>(R.id.llNoPaid)?.let {
                                    it.visibility = View.GONE
                                }
                                v?.findViewById<RecyclerView>(R.id.rvPaid)?.let {
                                    it.adapter = InvoicesListAdapter(activity, paidInvoicesList, paidInvoicesIdList)
                                }
                                // Replaces the previous paid watcher so it filters this snapshot's
                                // paid lists.
                                try {
                                    (context as HomeActivity).findViewById<EditText>(R.id.etSearch).removeTextChangedListener(paidWatcher)
                                    (context as HomeActivity).findViewById<EditText>(R.id.etSearch).addTextChangedListener(object : TextWatcher{
                                        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                                            var filterInvoices = arrayListOf<Invoice>()
                                            var filterInvoicesIds = arrayListOf<String>()
                                            // Blank search restores the full paid list.
                                            if (s.toString().trim()=="") {
                                                filterInvoices = paidInvoicesList
                                                filterInvoicesIds = paidInvoicesIdList
                                            } else {
                                                for (invoice in paidInvoicesList){
                                                    if (invoice.client?.name?.contains(s, true) == true){
                                                        filterInvoices.add(invoice)
                                                        // The id comes from the same position in the
                                                        // parallel paid id list.
                                                        filterInvoicesIds.add(paidInvoicesIdList[paidInvoicesList.indexOf(invoice)])
                                                    }
                                                }
                                            }
                                            v?.findViewById<RecyclerView>(R.id.rvPaid)?.let {
                                                it.adapter = InvoicesListAdapter(activity, filterInvoices, filterInvoicesIds)
                                            }
                                        }

                                        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                                        }

                                        override fun afterTextChanged(s: Editable) {
                                        }
                                    }.also { paidWatcher = it })
                                } catch (e: Exception) {
                                }
                            } else {
                                v?.findViewById<RecyclerView>(R.id.rvPaid)?.let {
                                    it.visibility = View.GONE
                                }
                                v?.findViewById<LinearLayout>(R.id.llNoPaid)?.let {
                                    it.visibility = View.VISIBLE
                                }
                            }
                        }
                    })
                }
            }
        }
    }

    // Free users may only add a limited number of invoices per day.
    private fun getInvoiceOfToday() {
        // Same blocking offline dialog as getInvoices; retry calls this check again.
        if (!isNetworkConnected()) {
            (activity as HomeActivity).noInternetAlertBuilder()
                .setPositiveButton(getString(R.string.retry)) { _, _ -> getInvoiceOfToday() }
                .setNegativeButton(getString(R.string.cancel)) { _, _ -> activity?.finishAndRemoveTask() }
                .setCancelable(false)
                .create().show()
            return
        }
        var fireStore = FirebaseFirestore.getInstance().collection(settingsDB)
        // Reads one fixed settings document first, then counts today's invoices; only then is the
        // editor or the subscription screen opened.
        fireStore.document("ahsQ9NSVmQKk8VkrFDsu").get().addOnSuccessListener { document ->
            if (document != null) {
                // The stored value is turned to text and parsed, so a number 5 gives 5, while a
                // missing field gives the text "null" and toInt throws inside this success
                // listener.
                val freeInvoiceLimit = document.data?.get("per_day_free_invoice_limit").toString().toInt()
                Log.d("TAG", "DocumentSnapshot data: ${freeInvoiceLimit}")
                firebaseFirestore
                    ?.let {
                        it.collection("invoices")?.let {
                            // Formats today's date as day, full month name and year in the
                            // device's default locale; invoices match only if invoice_date was
                            // stored as exactly the same text.
                            var today = SimpleDateFormat("dd MMMM, yyyy").format(Date()).toString()
                            // Counts every document in the invoices collection with today's date
                            // string; the query shown applies no other filter.
                            it.whereEqualTo("invoice_date", today)?.let {
                                it.get()
                                    ?.let {
                                        it.addOnSuccessListener {
                                            Log.d("TAG", it.size().toString())
                                            // The limit is the number of invoices allowed per day.
                                            // With a limit of 3, two existing invoices pass (3 >
                                            // 2), while three fail (3 > 3 is false) and lead to
                                            // the subscription screen.
                                            if (freeInvoiceLimit > it.size()) {
                                                goTo(AddInvoiceActivity::class.java, false)
                                            } else {
                                                showToast("Subscription required for more than ${freeInvoiceLimit} invoice per day")
                                                goTo(PurchaseSubscriptionActivity::class.java, false)
                                            }
                                        }?.addOnFailureListener { exception ->
                                            Log.d("TAG", "get failed with ", exception)
                                            // A failed count query is treated like reaching the
                                            // limit: the user is sent to the subscription screen.
                                            showToast("Subscription error")
                                            goTo(PurchaseSubscriptionActivity::class.java, false)
                                        }
                                    }
                            }
                        }
                    }
            } else {
                // No settings document: the user goes to the subscription screen rather than
                // adding an invoice.
                Log.d("TAG", "No such document")
                showToast("Subscription error")
                goTo(PurchaseSubscriptionActivity::class.java, false)
            }
        }?.addOnFailureListener { exception ->
            Log.d("TAG", "get failed with ", exception)
            // A failed settings read also sends the user to the subscription screen.
            showToast("Subscription error")
            goTo(PurchaseSubscriptionActivity::class.java, false)
        }
    }

    /**
     * Resets all three headers to 15sp with hidden underlines, then enlarges and underlines the
     * chosen one and moves the pager there. An index outside 0 to 2 only resets the headers.
     */
    private fun select(i: Int) {
        v?.findViewById<TextView>(R.id.tvAll)?.let {
            it.textSize = 15f
        }
        v?.findViewById<TextView>(R.id.tvPending)?.let {
            it.textSize = 15f
        }
        v?.findViewById<TextView>(R.id.tvPaid)?.let {
            it.textSize = 15f
        }
        v?.findViewById<View>(R.id.lineAll)?.let {
            it.visibility = View.INVISIBLE
        }
        v?.findViewById<View>(R.id.linePending)?.let {
            it.visibility = View.INVISIBLE
        }
        v?.findViewById<View>(R.id.linePaid)?.let {
            it.visibility = View.INVISIBLE
        }
        if (i == 0) {
            v?.findViewById<TextView>(R.id.tvAll)?.let {
                it.textSize = 20f
            }
            v?.findViewById<View>(R.id.lineAll)?.let {
                it.visibility = View.VISIBLE
            }
        } else if (i == 1) {
            v?.findViewById<TextView>(R.id.tvPending)?.let {
                it.textSize = 20f
            }
            v?.findViewById<View>(R.id.linePending)?.let {
                it.visibility = View.VISIBLE
            }
        } else if (i == 2) {
            v?.findViewById<TextView>(R.id.tvPaid)?.let {
                it.textSize = 20f
            }
            v?.findViewById<View>(R.id.linePaid)?.let {
                it.visibility = View.VISIBLE
            }
        }
        v?.findViewById<ViewPager>(R.id.vpInvoice)?.let {
            // Moving to a new page fires onPageSelected, which calls select again with the same
            // index. That nested call finds the pager already on this item, so ViewPager
            // dispatches nothing more and the loop ends after one round.
            it.currentItem = i
        }
    }

    /**
     * Unused, but required by OnPageChangeListener.
     */
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    override fun onPageSelected(position: Int) {
        // Keeps header styling in step with swipes, which do not go through the header click
        // listeners.
        select(position)
    }

    /**
     * Unused, but required by OnPageChangeListener.
     */
    override fun onPageScrollStateChanged(state: Int) {
    }

    /**
     * Serves pages that already exist in the fragment's layout instead of creating and adding
     * views to the container.
     */
    inner class ViewPagerAdapter internal constructor() : PagerAdapter() {

        /**
         * Position 0 is the all page, 1 outstanding and 2 paid; any higher position throws
         * ArrayIndexOutOfBoundsException. Uses the fragment's view, which is the one returned from
         * onCreateView.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            return arrayOf(
                view!!.findViewById<RelativeLayout>(R.id.llAll),
                view!!.findViewById<RelativeLayout>(R.id.llOutstanding),
                view!!.findViewById<RelativeLayout>(R.id.llPaid)
            )[position]
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            // instantiateItem returns the page view itself as its key, so a direct comparison
            // tells the pager which child belongs to which page.
            return view == `object`
        }

        override fun getCount(): Int {
            // The page count follows the pager's child views, so the layout's pages and the
            // three-entry array in instantiateItem must agree.
            return v!!.findViewById<ViewPager>(R.id.vpInvoice).childCount
        }
    }
}
