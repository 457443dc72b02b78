/*
 * Runs the main signed-in screen: it ties Firestore and Storage paths to the current user's ID,
 * swaps the content fragments from a navigation drawer and keeps the business details in the
 * shared business value. onCreate must set USER_ID and the Firestore document before
 * createSampleBusinessDetails runs, because that method reads the Firestore document. Sign-out
 * only ends the auth session; the auth-state listener then opens Login. Both listeners are kept in
 * fields so that onDestroy can detach them. Back presses either return to the invoice list or need
 * a second press within the delay to close the task.
 */
package com.ralnelio.invoice.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.google.android.material.navigation.NavigationView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.ralnelio.invoice.R
import com.ralnelio.invoice.global.BaseActivity
import com.ralnelio.invoice.global.Constants.BUSINESS
import com.ralnelio.invoice.global.Constants.BUSINESS_DETAILS
import com.ralnelio.invoice.global.Constants.IMAGES_FOLDER
import com.ralnelio.invoice.global.Constants.IS_PREMIUM_MEMBER
import com.ralnelio.invoice.global.Constants.USER_ID
import com.ralnelio.invoice.global.Constants.business
import com.ralnelio.invoice.global.Constants.database
import com.ralnelio.invoice.global.Constants.firebaseAuth
import com.ralnelio.invoice.global.Constants.firebaseFirestore
import com.ralnelio.invoice.global.Constants.firebaseStorage
import com.ralnelio.invoice.global.Constants.firebaseStorageReference
import com.ralnelio.invoice.modals.Business
import kotlinx.android.synthetic.main.activity_home.*
import java.util.HashMap

class HomeActivity : BaseActivity() {

    /**
     * True while the invoice list is shown; onBackPressed reads it to choose between going back to
     * invoices and the exit check.
     */
    var onHome = true
    /**
     * Set by the first Back press on the home screen and cleared again after 2000 ms by a delayed
     * post.
     */
    var doubleBackToExitPressedOnce = false
    /**
     * Held only so that onDestroy can pass the same instance to removeAuthStateListener.
     */
    var authStateListener: FirebaseAuth.AuthStateListener? = null
    /**
     * Handle for the business-details snapshot listener, removed in onDestroy.
     */
    var registration: ListenerRegistration? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        // This must run first, because the Firestore document and Storage paths below are built
        // from this ID.
        USER_ID = firebaseAuth?.currentUser?.uid.toString()
        tvTitle.text = firebaseAuth?.currentUser?.displayName
        ivLogout.setOnClickListener { confirmSignOut() }
        ivDrawerToggle.setOnClickListener { drawerLayout.openDrawer(Gravity.LEFT, true) }

        // Every later Firestore call in this screen goes through this per-user document under the
        // database collection.
        firebaseFirestore = FirebaseFirestore.getInstance().collection(database).document(USER_ID.toString())
        // Images go under database, then the user ID, then IMAGES_FOLDER in Storage.
        firebaseStorageReference =
            firebaseStorage.reference.child(database)
                .child(USER_ID.toString()).child(IMAGES_FOLDER)


        // Signing out never navigates by itself; this listener does it whenever the current user
        // becomes null, and it also runs once when it is registered. It is removed in onDestroy,
        // and a Home that is already closing ignores it.
        firebaseAuth.addAuthStateListener(FirebaseAuth.AuthStateListener {
            if (firebaseAuth.currentUser == null && !isFinishing && !isDestroyed) {
                val intent = Intent(applicationContext, LoginActivity::class.java)
                // CLEAR_TOP together with finish() keeps Back from returning to this screen after
                // sign-out.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
                finish()
            }
        }.also { authStateListener = it })

        // Called after firebaseFirestore is set, because the method reads it.
        createSampleBusinessDetails()

        val leftNavMenu = findViewById<NavigationView>(R.id.left_navigation_menu)
        // The drawer header is a shortcut to Settings, with search and the add button hidden;
        // onHome is cleared so that Back returns to invoices.
        leftNavMenu.getHeaderView(0).setOnClickListener {
            updateFragment(SettingsFragment(), "Settings", View.GONE, View.GONE)
            drawerLayout.closeDrawer(Gravity.LEFT, false)
            onHome = false
        }

        //if the user isPremiumMember
        if (IS_PREMIUM_MEMBER) {
            // Premium members only get the label changed; the button gets no click handler in this
            // branch.
            val view = leftNavMenu.findViewById<Button>(R.id.btSubscribe)
            view.text = "Premium"
        } else {
            val view = leftNavMenu.findViewById<Button>(R.id.btSubscribe)
            view.setOnClickListener {
                goTo(PurchaseSubscriptionActivity::class.java, false)
                drawerLayout.closeDrawer(Gravity.LEFT, false)
            }
        }

        //when item in navigation menu is clicked
        findViewById<NavigationView>(R.id.left_navigation_menu).setNavigationItemSelectedListener { navItem ->
            onHome = false
            // onHome is cleared before this when, so only the invoices branch sets it back to
            // true. Logout, support, password and feedback leave the fragment as it is but still
            // clear it, so the next Back reloads invoices.
            when {
                navItem.itemId == R.id.item_invoices -> {
                    onHome = true
                    updateFragment(
                        InvoiceFragment(),
                        navItem.title,
                        View.VISIBLE,
                        View.VISIBLE
                    )
                }
                navItem.itemId == R.id.item_estimates -> {
                    updateFragment(
                        EstimatesFragment(),
                        navItem.title,
                        View.VISIBLE,
                        View.VISIBLE
                    )
                }

                navItem.itemId == R.id.item_reports -> {
                    updateFragment(ReportsFragment(), navItem.title, View.GONE, View.GONE)
                }

                navItem.itemId == R.id.item_items -> {
                    updateFragment(ItemsFragment(), navItem.title, View.VISIBLE, View.VISIBLE)
                }

                navItem.itemId == R.id.item_clients -> {
                    updateFragment(
                        ClientsFragment(),
                        navItem.title,
                        View.VISIBLE,
                        View.VISIBLE
                    )
                }

                navItem.itemId == R.id.item_settings -> {
                    updateFragment(SettingsFragment(), navItem.title, View.GONE, View.GONE)
                }

                navItem.itemId == R.id.item_logout -> { confirmSignOut() }


                // Opens a mail app addressed to the support address string resource.
                navItem.itemId == R.id.item_support -> {
                    startActivity(
                        Intent(
                            Intent.ACTION_SENDTO,
                            Uri.parse("mailto:${getString(R.string.support_email)}")
                        )
                    )
                }

                navItem.itemId == R.id.item_change_password -> {
                    goTo(ChangePasswordActivity::class.java, false)
                }

                // Opens the store listing for this app's own package name.
                navItem.itemId == R.id.item_feedback -> {
                    val appPackageName = packageName
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=$appPackageName")
                        )
                    )
                }
            }
            drawerLayout.closeDrawer(Gravity.LEFT, false)
            // Returning true marks the tapped item as the selected one in the drawer.
            true
        }

        // The first title is whatever tvTitle already holds, which is the display name set above,
        // not the word "Invoices".
        val defaultFragment: Fragment = InvoiceFragment()
        updateFragment(
            defaultFragment,
            findViewById<TextView>(R.id.tvTitle).text,
            View.VISIBLE,
            View.VISIBLE
        )
    }

    private fun createSampleBusinessDetails() {
        // Retry calls this method again. Cancel leaves the business value and the header name
        // unset, and no snapshot listener is attached.
        if (!isNetworkConnected()) {
            //Alert
            noInternetAlertBuilder()
                .setPositiveButton(getString(R.string.retry)) { dialog, which -> createSampleBusinessDetails() }
                .setNegativeButton(getString(R.string.cancel)) { dialog, which -> }
                .create()
                .show()
            return
        }
        // Default values for a user with no details document yet. Every value is stored as a
        // string, including duedays.
        val businessObj = HashMap<String, String?>()
        businessObj["name"] = firebaseAuth.currentUser?.displayName.toString()
        businessObj["number"] = "5550100000"
        businessObj["email"] = firebaseAuth.currentUser?.email.toString()
        businessObj["website"] = "www.sample-business.example"
        businessObj["address1"] = "Address"
        businessObj["address2"] = "not available"
        businessObj["currency"] = "USD"
        businessObj["duedays"] = "7"
        // The listener stays attached until onDestroy, so it fires again after the set() below. On
        // that second event the document exists and the header name is filled in.
        registration = firebaseFirestore?.collection(BUSINESS)?.document(BUSINESS_DETAILS)
            ?.addSnapshotListener(object :
                EventListener<DocumentSnapshot> {

                override fun onEvent(
                    snapshot: DocumentSnapshot?,
                    error: FirebaseFirestoreException?
                ) {
                    // An error says nothing about the document, so the saved details are kept.
                    if (error != null) return
                    // toObject maps the document fields onto Business, and the header name comes
                    // from that result.
                    if (snapshot != null && snapshot.exists()) {
                        business = snapshot.toObject(Business::class.java)
                        findViewById<NavigationView>(R.id.left_navigation_menu)
                            .getHeaderView(0)
                            .findViewById<TextView>(R.id.tvBusinessName).text = business?.name
                    } else {
                        // The defaults are written only when the document is missing; after the
                        // write succeeds, a fresh get stores the saved version in business.
                        firebaseFirestore?.collection(BUSINESS)?.document(BUSINESS_DETAILS)
                            ?.set(businessObj)
                            ?.addOnSuccessListener {
                                //Once business added get business details
                                firebaseFirestore?.collection(BUSINESS)?.document(BUSINESS_DETAILS)
                                    ?.get()?.addOnSuccessListener { savedSnapshot ->
                                        business = savedSnapshot.toObject(Business::class.java)
                                    }

                            }
                        // This runs right away, before the asynchronous write finishes, so it
                        // shows whatever business held before the write.
                        findViewById<NavigationView>(R.id.left_navigation_menu).getHeaderView(0)
                            .findViewById<TextView>(R.id.tvBusinessName).text = business?.name
                    }
                }
            })

    }


    override fun onDestroy() {
        super.onDestroy()
        // Both removals are needed: Firebase keeps these callbacks otherwise, and they would touch
        // a destroyed activity.
        authStateListener?.let { firebaseAuth.removeAuthStateListener(it) }
        registration?.remove()
    }

    private fun confirmSignOut() {
        // Cancel only closes the dialog. Logout goes through signOut, which checks the network
        // first.
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.confirm_logout))
            .setMessage(getString(R.string.confirm_logout_message))
            .setPositiveButton("Logout") { dialog, which -> signOut() }
            .setNegativeButton("Cancel") { dialog, which -> }
            .create()
            .show()
    }

    private fun signOut() {
        // Offline sign-out is refused with a retry dialog, and Retry calls this method again.
        if (!isNetworkConnected()) {
            //Alert
            noInternetAlertBuilder()
                .setPositiveButton(getString(R.string.retry)) { dialog, which -> signOut() }
                .setNegativeButton(getString(R.string.cancel)) { dialog, which -> }
                .create()
                .show()
            return
        }
        // The loading indicator is not hidden here, because the auth listener finishes the
        // activity once the user becomes null.
        showLoading()
        firebaseAuth.signOut()
    }

    private fun updateFragment(
        fragment: Fragment,
        title: CharSequence,
        searchBoxVisibility: Int,
        fabVisibility: Int
    ) {
        // replace is committed without addToBackStack, so fragments never build up on a back
        // stack; onBackPressed returns to invoices by itself.
        supportFragmentManager.beginTransaction().replace(R.id.flFragmentContainer, fragment)
            .commit()
        tvTitle.text = title
        cdSearch.visibility = searchBoxVisibility
        fab.visibility = fabVisibility
    }

    override fun onBackPressed() {
        // Any non-home screen goes straight back to a new invoice list rather than the previous
        // screen.
        if (!onHome) {
            updateFragment(InvoiceFragment(), "Invoices", View.VISIBLE, View.VISIBLE)
            onHome = true
            return
        }
        // Example: the first Back press on home sets the flag and shows a toast. A second press
        // within 2000 ms ends the task, and a press after that starts the cycle again.
        if (doubleBackToExitPressedOnce) {
            finishAndRemoveTask()
            return
        }
        doubleBackToExitPressedOnce = true;
        showToast(getString(R.string.press_back_again))

        Handler().postDelayed({ doubleBackToExitPressedOnce = false }, 2000);
    }
}
