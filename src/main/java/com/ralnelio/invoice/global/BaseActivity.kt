/*
 * Gives activities shared helpers: navigation, toasts, a today-date string, URL encoding, checks
 * for permissions, connectivity and automatic time, and stock dialogs for exit, no internet and
 * premium features. showLoading and hideLoading share the progressDialog field: hideLoading
 * discards the dialog and the next showLoading builds a new one. A touch outside a focused
 * EditText clears its focus and hides the keyboard.
 */
package com.ralnelio.invoice.global

import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.net.ConnectivityManager
import android.net.Uri
import android.provider.Settings
import android.view.MotionEvent
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

import com.ralnelio.invoice.ui.PurchaseSubscriptionActivity

import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date

open class BaseActivity : AppCompatActivity(){
    val emailPattern = "[a-zA-Z0-9._-]+@[a-z]+\\.+[a-z]+".toRegex()

    // A missing context counts as every permission being granted
    fun hasPermissions(context: Context?, vararg permissions: String): Boolean = context == null || permissions.all {
        ActivityCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }

    fun confirmExit(){
        // Exit calls AppCompatActivity's onBackPressed through super, so a subclass whose own
        // onBackPressed calls confirmExit does not re-enter itself; Cancel only closes the dialog.
        AlertDialog.Builder(this)
            .setTitle("Confirm Exit")
            .setMessage("Any changes made here will get discarded !!")
            .setPositiveButton("Exit"){ _: DialogInterface, _: Int ->
               super.onBackPressed()
            }.setNegativeButton("Cancel"){ _: DialogInterface, _: Int ->

            }.create().show()
    }

    fun openURL(url: String) {
        val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        startActivity(i)
    }

    fun goTo(destinationActivity: Class<*>, isFinish:Boolean){
        startActivity(Intent(this, destinationActivity))
        if (isFinish)finish()
    }

    fun getTodayDate(): String{
        // Zero-padded day, month and year joined by dashes, in the default locale.
        val formatter = SimpleDateFormat("dd-MM-yyyy")
        return formatter.format(Date())
    }

    fun showToast(message:String) = Toast.makeText(this,message, Toast.LENGTH_SHORT).show()

    /**
     * Form-encodes the value's string form, so null becomes "null" and "a b&c" becomes "a+b%26c".
     */
    fun queryParam(value: Any?): String = URLEncoder.encode(value.toString(), "UTF-8")

    /**
     * A missing setting reads as 0, which counts as manual time.
     */
    fun isDateTimeAutomatic(): Boolean = Settings.Global.getInt(contentResolver, Settings.Global.AUTO_TIME, 0) != 0

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_DOWN) {
            val v = currentFocus
            if (v is EditText) {
                val outRect = Rect()
                v.getGlobalVisibleRect(outRect)
                if (!outRect.contains(ev.rawX.toInt(), ev.rawY.toInt())) {
                    v.clearFocus()
                    val imm: InputMethodManager =
                        getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(v.windowToken, 0)
                }
            }
        }
        // The event is passed on in every case, so the touched view still receives it.
        return super.dispatchTouchEvent(ev)
    }

    var progressDialog: ProgressDialog? = null
    fun showLoading(){
        // The existing dialog is reused only until hideLoading clears the field.
        if (progressDialog == null)
            progressDialog = ProgressDialog(this)

        progressDialog?.setMessage("Please Wait...")
        progressDialog?.setCancelable(false)
        progressDialog?.show()
    }

    fun hideLoading(){
        try {
            progressDialog?.dismiss()
            progressDialog = null
        }catch (ignored: Exception){
        }

    }

    fun isNetworkConnected(): Boolean{
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // True only when there is an active network and it reports itself connected.
        if (connectivityManager.activeNetworkInfo != null &&
            connectivityManager.activeNetworkInfo!!.isConnected){
            return true
        }
        return false
    }

    fun noInternetAlertBuilder(): AlertDialog.Builder{
        // Returned unshown so callers can add their own buttons, as the tax delete adds Retry and
        // Cancel.
        return AlertDialog.Builder(this)
            .setTitle("No Internet Connection")
            .setMessage("We can not detect any Internet Connectivity. " +
                    "Please check your Internet Connection and Try Again")
    }

    fun showPremiumAlert(){
        val builder = android.app.AlertDialog.Builder(this)
        builder.setTitle("Subscription Required")
        builder.setMessage("This is a premium feature. Subscribe to premium to use this feature.")

        // Subscribe opens PurchaseSubscriptionActivity and leaves this activity on the back stack;
        // Cancel only dismisses.
        builder.setPositiveButton("Subscribe"){ _: DialogInterface, _: Int ->
            goTo(PurchaseSubscriptionActivity::class.java,false)
        }

        builder.setNegativeButton("Cancel"){ _: DialogInterface, _: Int ->

        }
        builder.create().show()
    }

}
