/*
 * Shows the user's estimates on three swipeable pages: all of them, the open ones and the rest,
 * each fed by a live Firestore listener on the "estimates" collection, newest estimate_number
 * first. onCreateView sets up the pager, the add button and the tab labels, then starts
 * getEstimates. Each snapshot rebuilds the shared lists in Constants and the per-page lists, swaps
 * the RecyclerView adapters, and re-registers one search TextWatcher per page on the host
 * activity's etSearch field. select keeps the label styling and the pager position in step,
 * whether the user taps a tab or swipes. onDestroyView removes the snapshot registration and the
 * three watchers, because etSearch belongs to the activity and outlives this view.
 */
package com.ralnelio.invoice.ui

import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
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
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.ralnelio.invoice.R
import com.ralnelio.invoice.adapter.EstimatesListAdapter
import com.ralnelio.invoice.global.BaseFragment
import com.ralnelio.invoice.global.Constants
import com.ralnelio.invoice.global.MySharedPreferences
import com.ralnelio.invoice.modals.Estimate

class EstimatesFragment : BaseFragment(), ViewPager.OnPageChangeListener {

    /**
     * Root of the inflated layout. Every view lookup here goes through it, so it is null until
     * onCreateView runs.
     */
    var v: View? = null
    /**
     * Kept so onDestroyView can stop snapshot delivery. Without it, events would keep touching a
     * destroyed view.
     */
    var registration: ListenerRegistration? = null
    /**
     * Each watcher reference is kept so the next snapshot and onDestroyView can remove that exact
     * instance. Otherwise every snapshot would stack one more listener on the activity's search
     * field.
     */
    var allWatcher: TextWatcher? = null
    var pendingWatcher: TextWatcher? = null
    var paidWatcher: TextWatcher? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        v = inflater.inflate(R.layout.fragment_estimates, container, false)

        (context as HomeActivity).findViewById<EditText>(R.id.etSearch).setHint("Search Client Name")

        (context as HomeActivity).findViewById<EditText>(R.id.etSearch).setText("")

        // The page count is taken from the pager's existing children, so with three children the
        // limit is 2. That keeps every page attached instead of recreating it on swipe.
        v?.let { v!!.findViewById<ViewPager>(R.id.vpInvoice) }?.setOffscreenPageLimit(v!!.findViewById<ViewPager>(R.id.vpInvoice).childCount - 1)

        v?.let { v!!.findViewById<ViewPager>(R.id.vpInvoice) }?.setAdapter(ViewPagerAdapter())

        (activity as HomeActivity).findViewById<FloatingActionButton>(R.id.fab).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View) {

                // Premium members can always open the add screen. Everyone else falls through to
                // the per-day check.
                if (Constants.IS_PREMIUM_MEMBER) {
                    goTo(AddEstimateActivity::class.java, false)
                } else {
                    // Free users may only add an estimate while nothing is stored for today's date
                    if (MySharedPreferences.getData(context as HomeActivity, getTodayDate().toString() + "estimate").equals("")) {
                        goTo(AddEstimateActivity::class.java, false)
                    } else {
                        showToast("Subsription required")
                        // A free user who already has today's entry is sent to the subscription
                        // screen after the toast.
                        goTo(PurchaseSubscriptionActivity::class.java, false)
                    }
                }
            }
        })

        // Registering this fragment routes swipes to onPageSelected, which calls select.
        v?.let { v!!.findViewById<ViewPager>(R.id.vpInvoice) }?.addOnPageChangeListener(this)

        // Starts the live query. Its results fill the pages asynchronously, after this method
        // returns.
        getEstimates()

        // Starts on the All tab: it enlarges that label and moves the pager to page 0.
        select(0)

        // The indices 0, 1 and 2 must match the page order returned by instantiateItem: llAll,
        // llOutstanding, llPaid.
        v?.let { v!!.findViewById<TextView>(R.id.tvAll) }?.setOnClickListener { select(0) }
        v?.let { v!!.findViewById<TextView>(R.id.tvPending) }?.setOnClickListener { select(1) }
        v?.let { v!!.findViewById<TextView>(R.id.tvPaid) }?.setOnClickListener { select(2) }

        return v
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops snapshot events before the view's lists and adapters are gone. The watcher
        // removals below detach this fragment's search handlers from the activity's field.
        registration?.remove()
        (context as HomeActivity).findViewById<EditText>(R.id.etSearch).removeTextChangedListener(allWatcher)
        (context as HomeActivity).findViewById<EditText>(R.id.etSearch).removeTextChangedListener(pendingWatcher)
        (context as HomeActivity).findViewById<EditText>(R.id.etSearch).removeTextChangedListener(paidWatcher)
    }

    /**
     * When offline, it shows a non-cancelable dialog. Retry calls this method again, and cancel
     * finishes the whole task. When online, it registers a snapshot listener whose every event
     * carries the full ordered result set.
     */
    private fun getEstimates() {
        if (!isNetworkConnected()) {
            (activity as HomeActivity).noInternetAlertBuilder().setPositiveButton(getString(R.string.retry)) { dialogInterface, i -> getEstimates() }.setNegativeButton(getString(R.string.cancel)) { dialogInterface, i -> activity?.finishAndRemoveTask() }.setCancelable(false).create().show()
        } else {
            // Each event replaces everything, so the lists are rebuilt from scratch rather than
            // patched.
            registration = Constants.firebaseFirestore?.collection("estimates")?.orderBy("estimate_number", Query.Direction.DESCENDING)?.addSnapshotListener(object : EventListener<QuerySnapshot> {
                override fun onEvent(value: QuerySnapshot?, error: FirebaseFirestoreException?) {
                    // An error leaves the shared lists and the pages as they were.
                    if (error != null) return

                    // Fresh instances on each event. The All-page watcher reads these fields at
                    // typing time, so it always searches the latest snapshot.
                    Constants.alEstimates = arrayListOf<Estimate>()
                    Constants.alEstimatesIds = arrayListOf<String>()
                    Constants.alEstimatesNumbers = arrayListOf<Int>()

                    // Per-snapshot lists for the Pending and Paid pages. Each estimate and its id
                    // are added together, so index i of one list matches index i of the other.
                    val alEstimates : ArrayList<Estimate> = arrayListOf()
                    val alEstimatesIds : ArrayList<String> = arrayListOf()
                    val alPaidEstimates : ArrayList<Estimate> = arrayListOf()
                    val alPaidEstimatesIds : ArrayList<String> = arrayListOf()

                    if (value != null) {
                        for (doc in value) {

                            val estimate = doc.toObject<Estimate>(Estimate::class.java)
                            Constants.alEstimates?.add(estimate)
                            Constants.alEstimatesIds?.add(doc.id)
                            // The three Constants lists are filled in step, so one index gives an
                            // estimate, its document id and its number.
                            Constants.alEstimatesNumbers?.add(estimate.estimate_number.toInt())

                            // isOpen true puts the estimate on the Pending page, and false puts it
                            // on the Paid page.
                            if (estimate.isOpen) {
                                alEstimates.add(estimate)
                                alEstimatesIds.add(doc.id)
                            } else {
                                alPaidEstimates.add(estimate)
                                alPaidEstimatesIds.add(doc.id)
                            }
                        }

                        // The list shows when the snapshot has any document. Otherwise the llNoAll
                        // placeholder takes its place.
                        if (Constants.alEstimates!!.size > 0) {

                            v?.findViewById<RecyclerView>(R.id.rvAll)?.setVisibility(View.VISIBLE)
                            v?.findViewById<LinearLayout>(R.id.llNoAll)?.setVisibility(View.GONE)

                            // The adapter gets the shared lists directly, together with the ids in
                            // the same order.
                            v?.findViewById<RecyclerView>(R.id.rvAll)?.setAdapter(EstimatesListAdapter(activity, Constants.alEstimates, Constants.alEstimatesIds))

                            // Search
                            try {
                                (context as HomeActivity).findViewById<EditText>(R.id.etSearch).removeTextChangedListener(allWatcher)
                                (context as HomeActivity).findViewById<EditText>(R.id.etSearch).addTextChangedListener(object : TextWatcher {
                                    override fun afterTextChanged(s: Editable) {}
                                    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                                    // Runs on every edit of the search field and rebuilds this
                                    // page's adapter from the current text.
                                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

                                        var filteredEstimates : ArrayList<Estimate> = arrayListOf()
                                        var filteredEstimateIds : ArrayList<String> = arrayListOf()
                                        var searchText = s.toString()

                                        // Blank or whitespace-only text, such as "  ", restores
                                        // the full list.
                                        if (searchText.trim().equals("")) {
                                            filteredEstimates = Constants.alEstimates!!
                                            filteredEstimateIds = Constants.alEstimatesIds!!
                                        } else {
                                            for (estimate in Constants.alEstimates!!) {
                                                // Case-insensitive substring match on the client
                                                // name: "an" matches "Joan" and "ANNA". The match
                                                // uses the untrimmed text, so leading spaces must
                                                // match too. An estimate with no client or name is
                                                // skipped.
                                                if (estimate.client?.name?.contains(s, ignoreCase = true) == true) {
                                                    filteredEstimates.add(estimate)
                                                    // The id comes from the estimate's position in the
                                                    // shared list, which keeps filteredEstimateIds
                                                    // aligned with filteredEstimates.
                                                    filteredEstimateIds.add(Constants.alEstimatesIds!!.get(Constants.alEstimates!!.indexOf(estimate)))
                                                }
                                            }
                                        }

                                        // A new adapter per keystroke replaces the list contents
                                        // wholesale.
                                        v?.findViewById<RecyclerView>(R.id.rvAll)?.setAdapter(EstimatesListAdapter(activity, filteredEstimates, filteredEstimateIds))
                                    }
                                }.also { allWatcher = it })
                            }catch (e : Exception) {}

                        } else {
                            // No documents at all: the list is hidden and the empty-state layout
                            // is shown.
                            v?.findViewById<RecyclerView>(R.id.rvAll)?.setVisibility(View.GONE)

                            v?.findViewById<LinearLayout>(R.id.llNoAll)?.setVisibility(View.VISIBLE)
                        }

                        // Pending page: only estimates whose isOpen was true in this snapshot.
                        if (alEstimates.size > 0) {

                            v?.findViewById<RecyclerView>(R.id.rvPending)?.setVisibility(View.VISIBLE)

                            v?.findViewById<LinearLayout>(R.id.llNoPending)?.setVisibility(View.GONE)

                            v?.findViewById<RecyclerView>(R.id.rvPending)?.setAdapter(EstimatesListAdapter(activity, alEstimates, alEstimatesIds))

                            // Search
                            try {
                                (context as HomeActivity).findViewById<EditText>(R.id.etSearch).removeTextChangedListener(pendingWatcher)
                                (context as HomeActivity).findViewById<EditText>(R.id.etSearch).addTextChangedListener(object : TextWatcher {
                                    override fun afterTextChanged(s: Editable) {}
                                    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

                                        var filteredEstimates : ArrayList<Estimate> = arrayListOf()
                                        var filteredEstimateIds : ArrayList<String> = arrayListOf()
                                        var searchText = s.toString()

                                        if (searchText.trim().equals("")) {
                                            // This watcher captures the local lists of the
                                            // snapshot that created it. The next snapshot removes
                                            // it and registers one bound to the newer lists.
                                            filteredEstimates = alEstimates
                                            filteredEstimateIds = alEstimatesIds
                                        } else {
                                            for (estimate in alEstimates) {
                                                if (estimate.client?.name?.contains(s, ignoreCase = true) == true) {
                                                    filteredEstimates.add(estimate)
                                                    // The id is looked up by position in the matching
                                                    // open-estimate list, so both filtered lists stay
                                                    // paired.
                                                    filteredEstimateIds.add(alEstimatesIds.get(alEstimates.indexOf(estimate)))
                                                }
                                            }
                                        }

                                        v?.findViewById<RecyclerView>(R.id.rvPending)?.setAdapter(EstimatesListAdapter(activity, filteredEstimates, filteredEstimateIds))
                                    }
                                }.also { pendingWatcher = it })
                            }catch (e : Exception) {}

                        } else {
                            // No open estimates: the Pending list is hidden and its placeholder
                            // shown.
                            v?.findViewById<RecyclerView>(R.id.rvPending)?.setVisibility(View.GONE)

                            v?.findViewById<LinearLayout>(R.id.llNoPending)?.setVisibility(View.VISIBLE)
                        }

                        // Paid page: estimates whose isOpen was false.
                        if (alPaidEstimates.size > 0) {

                            v?.findViewById<RecyclerView>(R.id.rvPaid)?.setVisibility(View.VISIBLE)

                            v?.findViewById<LinearLayout>(R.id.llNoPaid)?.setVisibility(View.GONE)

                            v?.findViewById<RecyclerView>(R.id.rvPaid)?.setAdapter(EstimatesListAdapter(activity, alPaidEstimates, alPaidEstimatesIds))

                            // Search
                            try {
                                (context as HomeActivity).findViewById<EditText>(R.id.etSearch).removeTextChangedListener(paidWatcher)
                                (context as HomeActivity).findViewById<EditText>(R.id.etSearch).addTextChangedListener(object : TextWatcher {
                                    override fun afterTextChanged(s: Editable) {}
                                    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

                                        var filteredEstimates : ArrayList<Estimate> = arrayListOf()
                                        var filteredEstimateIds : ArrayList<String> = arrayListOf()
                                        var searchText = s.toString()

                                        if (searchText.trim().equals("")) {
                                            // Blank search on this page restores the closed
                                            // estimates from this snapshot.
                                            filteredEstimates = alPaidEstimates
                                            filteredEstimateIds = alPaidEstimatesIds
                                        } else {
                                            for (estimate in alPaidEstimates) {
                                                if (estimate.client?.name?.contains(s, ignoreCase = true) == true) {
                                                    filteredEstimates.add(estimate)
                                                    // Keeps the filtered id at the same index as its
                                                    // estimate.
                                                    filteredEstimateIds.add(alPaidEstimatesIds.get(alPaidEstimates.indexOf(estimate)))
                                                }
                                            }
                                        }

                                        v?.findViewById<RecyclerView>(R.id.rvPaid)?.setAdapter(EstimatesListAdapter(activity, filteredEstimates, filteredEstimateIds))
                                    }
                                }.also { paidWatcher = it })
                            }catch (e : Exception) {}

                        } else {
                            // No closed estimates: the Paid list is hidden and its placeholder
                            // shown.
                            v?.findViewById<RecyclerView>(R.id.rvPaid)?.setVisibility(View.GONE)

                            v?.findViewById<LinearLayout>(R.id.llNoPaid)?.setVisibility(View.VISIBLE)
                        }
                    }
                }
            })
        }
    }

    /**
     * Resets all three labels to 15sp with the default typeface, then enlarges only the chosen one
     * to 20sp. A position outside 0 to 2 leaves every label small but still moves the pager.
     */
    private fun select(position: Int) {

        v?.findViewById<TextView>(R.id.tvAll)?.setTextSize(15f)
        v?.findViewById<TextView>(R.id.tvPending)?.setTextSize(15f)
        v?.findViewById<TextView>(R.id.tvPaid)?.setTextSize(15f)

        v?.findViewById<TextView>(R.id.tvAll)?.setTypeface(Typeface.DEFAULT)
        v?.findViewById<TextView>(R.id.tvPending)?.setTypeface(Typeface.DEFAULT)
        v?.findViewById<TextView>(R.id.tvPaid)?.setTypeface(Typeface.DEFAULT)

        if (position == 0) {
            v?.findViewById<TextView>(R.id.tvAll)?.setTextSize(20f)
        } else if (position == 1) {
            v?.findViewById<TextView>(R.id.tvPending)?.setTextSize(20f)
        } else if (position == 2) {
            v?.findViewById<TextView>(R.id.tvPaid)?.setTextSize(20f)
        }

        // This is also reached from onPageSelected. ViewPager only reports a change when the item
        // differs, so calling it with the current page does not loop back.
        v?.findViewById<ViewPager>(R.id.vpInvoice)?.setCurrentItem(position)
    }

    /**
     * It does not inflate pages. It hands out the pre-built page layouts already inside the
     * fragment's view.
     */
    inner class ViewPagerAdapter : PagerAdapter() {

        override fun getCount(): Int {
            // The page count equals the pager's child count, the same value onCreateView used for
            // the offscreen limit.
            return v!!.findViewById<ViewPager>(R.id.vpInvoice).childCount
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            // Identity check, since instantiateItem returns the page view itself as its key.
            return view === `object`
        }

        /**
         * It looks up the three existing layouts each time and returns the one at the given index.
         * The array order defines the page order.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            var views : Array<RelativeLayout> =
                arrayOf(
                    view!!.findViewById<RelativeLayout>(R.id.llAll),
                    view!!.findViewById<RelativeLayout>(R.id.llOutstanding),
                    view!!.findViewById<RelativeLayout>(R.id.llPaid))
            // The position must be 0, 1 or 2, the size of this array.
            return views.get(position)
        }
    }

    /**
     * Scroll progress is not used, and only the final page choice matters.
     */
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    /**
     * Keeps the tab labels in step when the user swipes instead of tapping a label.
     */
    override fun onPageSelected(position: Int) {
        select(position)
    }

    /**
     * Scroll state changes need no handling here.
     */
    override fun onPageScrollStateChanged(state: Int) {}
}
