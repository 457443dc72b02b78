/*
 * Runs a two-tab login screen where the sign-in and sign-up forms are pages of a ViewPager, with a
 * password-reset action on the sign-in page. The tab labels and the pager stay in step through
 * select, which both the label click handlers and the pager's page-change callback call. Each
 * action first checks connectivity and offers a retry that reruns the same method. It then checks
 * fields in a fixed order and stops at the first failure with an inline error. Valid input goes to
 * Firebase Authentication behind a loading indicator, and the completion listener either toasts
 * the error message or moves to the next screen.
 */
package com.ralnelio.invoice.ui

import android.os.Bundle
import android.os.Handler
import android.util.Patterns
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.firebase.auth.UserProfileChangeRequest
import com.ralnelio.invoice.R
import com.ralnelio.invoice.global.BaseActivity
import com.ralnelio.invoice.global.Constants
import kotlinx.android.synthetic.main.activity_login.*

class LoginActivity : BaseActivity(), ViewPager.OnPageChangeListener {
    // Set by the first back press and cleared again by a delayed Handler callback; onBackPressed
    // reads it to decide whether to close.
    var doubleBackToExitPressedOnce = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        supportActionBar?.hide()

        // The limit follows the pager's child views: with two pages it is 1, so the page beside
        // the current one stays attached while swiping.
        vpLogin.offscreenPageLimit = vpLogin.childCount - 1
        vpLogin.adapter = ViewPagerAdapter()
        vpLogin.addOnPageChangeListener(this)

        // Starting on page 0 makes the labels and underline match the sign-in page before the user
        // touches anything.
        select(0)

        tvSignIn.setOnClickListener {
            select(0)
        }

        tvSignUp.setOnClickListener {
            select(1)
        }

        tvForgetPassword.setOnClickListener {
            forgetPassword()
        }

        tvTerms.setOnClickListener {
            openURL(getString(R.string.terms_privacy_sign_up))
        }

        tvTermsPrivacy.setOnClickListener {
            openURL(getString(R.string.terms_privacy_sign_in))
        }

        btSignUp.setOnClickListener {
            signUp()
        }

        btSignIn.setOnClickListener {
            signIn()
        }
    }

    private fun signIn() {
        // With no connection nothing is checked. Retry calls signIn again, which repeats this
        // check, and Cancel only closes the dialog.
        if (!isNetworkConnected()) {
            noInternetAlertBuilder()
                .setPositiveButton(getString(R.string.retry)) { _, _ ->
                    signIn()
                }
                .setNegativeButton(getString(R.string.cancel)) { _, _ -> }
                .create().show()
            return
        }
        val email: String = etEmail.text.toString().trim()
        // The password is trimmed here as it is at sign-up, so spaces at either end never become
        // part of a password.
        val password: String = etPassword.text.toString().trim()

        // Clearing old errors first means only the field that fails this pass shows an error.
        etEmail.error = null
        etPassword.error = null

        // Checks run top to bottom and the first failing one returns, so an empty email is
        // reported as required rather than as invalid.
        when {
            email.isEmpty() -> {
                etEmail.error = getString(R.string.email_required)
                etEmail.requestFocus()
                return
            }
            !Patterns.EMAIL_ADDRESS.matcher(email).matches() -> {
                etEmail.error = getString(R.string.invalid_email)
                etEmail.requestFocus()
                return
            }
            password.isEmpty() -> {
                etPassword.error = getString(R.string.password_required)
                etPassword.requestFocus()
                return
            }
            else -> {
                showLoading()
                // The listener is scoped to this activity, so Firebase drops it if the activity
                // stops before the task completes. The loading indicator is hidden whatever the
                // outcome, and HomeActivity follows only on success.
                Constants.firebaseAuth.signInWithEmailAndPassword(email, password)
                    .addOnCompleteListener(this) { task ->
                        hideLoading()
                        if (!task.isSuccessful) {
                            showToast(task.exception?.message.toString())
                            return@addOnCompleteListener
                        }
                        goTo(HomeActivity::class.java, true)
                    }
            }
        }
    }

    private fun signUp() {
        if (!isNetworkConnected()) {
            noInternetAlertBuilder()
                .setPositiveButton(getString(R.string.retry)) { _, _ ->
                    signUp()
                }
                .setNegativeButton(getString(R.string.cancel)) { _, _ -> }
                .create().show()
            return
        }
        // Sign-up reads its own widgets, separate from the sign-in page's etEmail and etPassword.
        val name: String = etFname.text.toString().trim()
        val email: String = etEmail1.text.toString().trim()
        val password: String = etPassword1.text.toString().trim()
        val confirm: String = etConfirm.text.toString().trim()

        etFname.error = null
        etEmail1.error = null
        etPassword1.error = null
        etConfirm.error = null

        when {
            name.isEmpty() -> {
                etFname.error = getString(R.string.name_required)
                etFname.requestFocus()
                return
            }
            email.isEmpty() -> {
                etEmail1.error = getString(R.string.email_required)
                etEmail1.requestFocus()
                return
            }
            !Patterns.EMAIL_ADDRESS.matcher(email).matches() -> {
                etEmail1.error = getString(R.string.invalid_email)
                etEmail1.requestFocus()
                return
            }
            password.isEmpty() -> {
                etPassword1.error = getString(R.string.password_required)
                etPassword1.requestFocus()
                return
            }
            // For example, "12345" has length 5 and is rejected here, while "123456" goes on to
            // the confirm checks. Both values were trimmed before these checks.
            password.length < 6 -> {
                etPassword1.error = getString(R.string.minimum_6_char)
                etPassword1.requestFocus()
                return
            }
            confirm.isEmpty() -> {
                etConfirm.error = getString(R.string.confirm_password)
                etConfirm.requestFocus()
                return
            }
            // A mismatch is reported on the confirm field, leaving the password field without an
            // error.
            password != confirm -> {
                etConfirm.error = getString(R.string.password_mismatch)
                etConfirm.requestFocus()
                return
            }
            else -> {
                // The loading indicator stays up across both Firebase calls. It is hidden here
                // only on a failed create; otherwise the profile-update listener hides it.
                showLoading()
                Constants.firebaseAuth.createUserWithEmailAndPassword(email, password)
                    .addOnCompleteListener(this) { task ->
                        if (!task.isSuccessful) {
                            showToast(task.exception?.message.toString())
                            hideLoading()
                            return@addOnCompleteListener
                        }

                        // The account is created without a name, so the display name is written by
                        // a second request against the user who is now signed in.
                        val profileUpdates =
                            UserProfileChangeRequest.Builder()
                                .setDisplayName(name)
                                .build()


                        // The inner task parameter shadows the outer one and refers to the profile
                        // update.
                        Constants.firebaseAuth.currentUser?.updateProfile(profileUpdates)
                            ?.addOnCompleteListener(this) { task ->
                                hideLoading()
                                if (!task.isSuccessful) {
                                    // Roll back the freshly created account when the profile update fails
                                    val firebaseUser = Constants.firebaseAuth.currentUser

                                    if (firebaseUser != null) {
                                        firebaseUser.delete()
                                    }

                                    showToast(task.exception?.message.toString())
                                    return@addOnCompleteListener
                                }
                                // The business details screen opens only once both the account and
                                // its display name exist.
                                goTo(BusinessDetailsSignUp::class.java, true)
                            }
                    }
            }
        }
    }

    private fun forgetPassword() {
        if (!isNetworkConnected()) {
            noInternetAlertBuilder()
                .setPositiveButton(getString(R.string.retry)) { _, _ ->
                    forgetPassword()
                }
                .setNegativeButton(getString(R.string.cancel)) { _, _ -> }
                .create().show()
            return
        }
        // The email comes from the sign-in page's field, so a reset uses whatever was typed there,
        // not the sign-up email.
        val email: String = etEmail.text.toString().trim()

        etEmail.error = null

        when {
            email.isEmpty() -> {
                etEmail.error = getString(R.string.email_required)
                etEmail.requestFocus()
                return
            }
            !Patterns.EMAIL_ADDRESS.matcher(email).matches() -> {
                etEmail.error = getString(R.string.invalid_email)
                etEmail.requestFocus()
                return
            }
            else -> {
                showLoading()
                Constants.firebaseAuth.sendPasswordResetEmail(email).addOnCompleteListener(
                    this
                ) { task ->
                    hideLoading()
                    if (!task.isSuccessful) {
                        showToast(task.exception?.message.toString())
                        return@addOnCompleteListener
                    }
                    // Success only means Firebase accepted the request; the message tells the user
                    // to check their mailbox.
                    showToast(getString(R.string.sent_reset_email))
                }
            }
        }
    }

    // Both labels are first reset to the inactive colour with hidden underlines, then only the
    // chosen one is highlighted. A position other than 0 or 1 leaves both inactive.
    private fun select(position: Int) {
        tvSignIn.setTextColor(ContextCompat.getColor(this, R.color.grayLight))
        tvSignUp.setTextColor(ContextCompat.getColor(this, R.color.grayLight))

        lineSignIn.visibility = View.INVISIBLE
        lineSignUp.visibility = View.INVISIBLE

        when (position) {
            0 -> {
                tvSignIn.setTextColor(ContextCompat.getColor(this, R.color.blackLight))
                lineSignIn.visibility = View.VISIBLE
            }
            1 -> {
                tvSignUp.setTextColor(ContextCompat.getColor(this, R.color.blackLight))
                lineSignUp.visibility = View.VISIBLE
            }
        }

        // Changing the page fires onPageSelected, which calls select again. That second assignment
        // targets the page already shown, so ViewPager does not dispatch again and the loop ends
        // after one round.
        vpLogin.currentItem = position
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    override fun onPageScrolled(
        position: Int,
        positionOffset: Float,
        positionOffsetPixels: Int
    ) {
    }

    // Swiping routes through select, so the labels follow the pager just as clicks move the pager.
    override fun onPageSelected(position: Int) {
        select(position)
    }

    // Instead of inflating pages, instantiateItem returns one of the two layouts already inside
    // the pager, by position. isViewFromObject then matches a child view by identity with that
    // returned object.
    inner class ViewPagerAdapter : PagerAdapter() {
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            return arrayOf(rlSignIn, rlSignUp)[position]
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view == `object`
        }

        override fun getCount(): Int {
            // The page count is the pager's own child views, which are the two page layouts.
            return vpLogin.childCount
        }
    }

    // A second back press within two seconds closes the app
    override fun onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            finishAndRemoveTask()
            return
        }
        doubleBackToExitPressedOnce = true
        showToast(getString(R.string.press_back_again))
        // Handler() takes the looper of the thread it is created on, the main thread here, so the
        // reset runs on the UI thread after 2000 ms.
        Handler().postDelayed({ doubleBackToExitPressedOnce = false }, 2000)
    }
}
