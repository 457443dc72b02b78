/*
 * Changes the signed-in user's password after checking the three input fields in a fixed order.
 * Once the fields pass, it reauthenticates with the user's email and the current password. It
 * calls updatePassword only inside that successful callback, because the update is chained after
 * reauthentication. The loading indicator is hidden on every outcome, and the activity finishes
 * only when the password change succeeds.
 */
package com.ralnelio.invoice.ui

import android.os.Bundle
import com.google.firebase.auth.EmailAuthProvider
import com.ralnelio.invoice.R
import com.ralnelio.invoice.global.BaseActivity
import com.ralnelio.invoice.global.Constants.firebaseAuth
import kotlinx.android.synthetic.main.activity_change_password.*

class ChangePasswordActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)
        supportActionBar?.hide()

        ivBack.setOnClickListener { onBackPressed() }
        // The title shows the current user's display name instead of a fixed string.
        tvTitle.text = firebaseAuth?.currentUser?.displayName

        btUpdate.setOnClickListener {
            updatePassword()
        }

    }

    private fun updatePassword() {
        // Retry calls updatePassword again, which rereads the fields, while Cancel only closes the
        // dialog.
        if (!isNetworkConnected()) {
            noInternetAlertBuilder()
                .setPositiveButton(getString(R.string.retry)) { _, _ ->
                    updatePassword()
                }
                .setNegativeButton(getString(R.string.cancel)) { _, _ -> }
                .create()
                .show()
        } else {
            // Errors from an earlier attempt are cleared first, so only the field that fails this
            // time is marked.
            etCurrentPassword.error = null
            etNewPassword.error = null
            etConfirmPassword.error = null
            // Values are trimmed, so leading and trailing spaces are neither checked nor sent as
            // part of the password.
            val currentPassword = etCurrentPassword.text.toString().trim()
            val newPassword = etNewPassword.text.toString().trim()
            val confirmPassword = etConfirmPassword.text.toString().trim()
            // Only the first failing check is reported, and return stops the attempt. For example,
            // a 5-character new password such as "abc12" gets the minimum_6_char error even if the
            // confirm field is empty.
            when {
                currentPassword.isEmpty() -> {
                    etCurrentPassword.error = getString(R.string.password_required)
                    etCurrentPassword.requestFocus()
                    return
                }
                newPassword.isEmpty() -> {
                    etNewPassword.error = getString(R.string.new_password_required)
                    etNewPassword.requestFocus()
                    return
                }
                newPassword.length < 6 -> {
                    etNewPassword.error = getString(R.string.minimum_6_char)
                    etNewPassword.requestFocus()
                    return
                }
                confirmPassword.isEmpty() -> {
                    etConfirmPassword.error = getString(R.string.confirm_password)
                    etConfirmPassword.requestFocus()
                    return
                }
                newPassword != confirmPassword -> {
                    etConfirmPassword.error = getString(R.string.password_mismatch)
                    etConfirmPassword.requestFocus()
                    return
                }
            }
            showLoading()
            val credential = EmailAuthProvider.getCredential(
                firebaseAuth?.currentUser?.email.toString(),
                currentPassword
            )
            // Reauthentication must succeed before the password update is sent. On failure, its
            // exception message is shown and the fields are kept.
            firebaseAuth?.currentUser?.reauthenticate(credential)
                ?.addOnCompleteListener {
                    if (it.isSuccessful) {
                        firebaseAuth?.currentUser?.updatePassword(newPassword)
                            ?.addOnCompleteListener { passwordChange ->
                                hideLoading()
                                if (passwordChange.isSuccessful) {
                                    showToast(getString(R.string.password_updated))
                                    // The screen closes only after a successful update; a failed
                                    // update leaves the user on the form with the error message.
                                    finish()
                                } else {
                                    showToast("${passwordChange.exception?.message}")
                                }
                            }
                    } else {
                        hideLoading()
                        showToast("${it.exception?.message}")
                    }
                }
        }
    }

}
