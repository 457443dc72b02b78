/*
 * Gives fragments the same helpers as BaseActivity, but reaches the platform through the host
 * activity, which is null while the fragment is detached. Toasts and showLoading swallow any
 * exception, so calls made after detaching show nothing. showLoading and hideLoading share
 * progressDialog the same way as in BaseActivity.
 */
package com.ralnelio.invoice.global

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.ralnelio.invoice.R
import com.ralnelio.invoice.ui.PurchaseSubscriptionActivity

import java.text.SimpleDateFormat
import java.util.Date

open class BaseFragment : Fragment(){
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Subclasses that override this supply their own layout instead of fragment_base.
        return inflater.inflate(R.layout.fragment_base, container, false)
    }
    fun goTo(destinationActivity: Class<*>, isFinish:Boolean){
        startActivity(Intent(activity, destinationActivity))
        // With no host activity, finishing is skipped.
        if (isFinish)activity?.finish()
    }

    fun getTodayDate(): String{
        val formatter = SimpleDateFormat("dd-MM-yyyy")
        return formatter.format(Date())
    }

    fun showToast(message:String){
        try {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
        }catch (ignore : Exception){}
    }

    // Open any URL
    fun openURL(url: String) {
        val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        startActivity(i)
    }

    var progressDialog: ProgressDialog? = null
    fun showLoading(){
        try {
            if (progressDialog == null)
                progressDialog = ProgressDialog(activity)

            progressDialog?.setMessage("Please Wait...")
            progressDialog?.setCancelable(false)
            progressDialog?.show()
        }catch (ignore: Exception){

        }
    }

    fun hideLoading(){
        try {
            progressDialog?.dismiss()
            progressDialog = null
        }catch (ignored: Exception){
        }

    }

    fun isNetworkConnected(): Boolean {
        // Needs an attached activity, since a null from activity?. cannot be cast to
        // ConnectivityManager and throws.
        val connectivityManager = activity?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (connectivityManager.activeNetworkInfo != null &&
            connectivityManager.activeNetworkInfo!!.isConnected) {
            return true
        }
        return false
    }

    fun showPremiumAlert(){
        // Uses the platform AlertDialog, built on the fragment's context.
        val builder = AlertDialog.Builder(context)
        builder.setTitle("Subscription Required")
        builder.setMessage("This is a premium feature. Subscribe to premium to use this feature.")

        // Subscribe launches PurchaseSubscriptionActivity without finishing the host; Cancel only
        // dismisses.
        builder.setPositiveButton("Subscribe"){ _: DialogInterface, _: Int ->
            goTo(PurchaseSubscriptionActivity::class.java,false)
        }

        builder.setNegativeButton("Cancel"){ _: DialogInterface, _: Int ->

        }
        builder.create().show()
    }

}
