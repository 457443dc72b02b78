/*
 * Drives the account screens the way a user would under Robolectric. Each test builds an activity
 * through its full lifecycle, types into fields, clicks and idles the main looper. It then checks
 * Firebase Auth, the Firestore business document, toasts, field errors and the next started
 * intent. AppTest signs out and reloads Constants before each test, but accounts stay for the
 * whole run, so every address used here carries a fresh counter value.
 */
package com.ralnelio.invoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.RemoteMessage;
import com.ralnelio.invoice.global.Constants;
import com.ralnelio.invoice.global.MySharedPreferences;
import com.ralnelio.invoice.service.MyFirebaseMessagingService;
import com.ralnelio.invoice.ui.BusinessDetailsSignUp;
import com.ralnelio.invoice.ui.HomeActivity;
import com.ralnelio.invoice.ui.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** The account jobs: sign up, business profile at sign-up, sign in, reset password, push messages. */
public class AccountTest extends AppTest {

    /**
     * Counts addresses across all tests in this class; it is pre-incremented, so the first value
     * is 1, and its prefixes new, bad and nobody differ from the user prefix of AppTest's
     * accounts.
     */
    private static int addresses;

    private LoginActivity login() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private static CharSequence error(android.app.Activity a, int id) {
        return ((EditText) a.findViewById(id)).getError();
    }

    /**
     * Reads database/{uid}/business/business_details and returns its fields, or null when no such
     * document exists, which the skip test relies on; getResult is read at once, with no waiting.
     */
    private static Map<String, Object> businessDocument(String uid) {
        return FirebaseFirestore.getInstance().collection(Constants.database).document(uid)
                .collection(Constants.BUSINESS).document(Constants.BUSINESS_DETAILS).get().getResult().getData();
    }

    /**
     * Tapping tvSignUp must move the pager to page 1 before the sign-up fields are filled, and
     * idle lets the submit's results reach the main thread.
     */
    private static void signUpForm(LoginActivity login, String name, String email, String password, String confirm) {
        login.findViewById(R.id.tvSignUp).performClick();
        assertEquals(1, ((ViewPager) login.findViewById(R.id.vpLogin)).getCurrentItem());
        type(login, R.id.etFname, name);
        type(login, R.id.etEmail1, email);
        type(login, R.id.etPassword1, password);
        type(login, R.id.etConfirm, confirm);
        login.findViewById(R.id.btSignUp).performClick();
        idle();
    }

    @Test
    public void signUpCreatesTheAccountAndOpensTheBusinessProfile() {
        String email = "new" + (++addresses) + "@example.com";
        LoginActivity login = login();
        // A valid form signs the new user in, with the typed name as the display name.
        signUpForm(login, "Bea", email, "secret1", "secret1");
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        assertEquals(email, user.getEmail());
        assertEquals("Bea", user.getDisplayName());
        // next waits for the started intent, checks that it opens BusinessDetailsSignUp and builds
        // that screen from it; the sign-up address comes prefilled.
        BusinessDetailsSignUp details = next(login, BusinessDetailsSignUp.class);
        assertEquals(email, ((EditText) details.findViewById(R.id.etEmail)).getText().toString());
    }

    @Test
    public void signUpPutsEachFaultOnItsFieldAndCreatesNothing() {
        String email = "bad" + (++addresses) + "@example.com";
        LoginActivity login = login();
        // Each submit carries one fault, and each assertNull checks that the previous fault's
        // error was cleared once that field became valid.
        signUpForm(login, "Bea", email, "secret1", "secret2");
        assertEquals(login.getString(R.string.password_mismatch), error(login, R.id.etConfirm));
        signUpForm(login, "", email, "secret1", "secret1");
        assertEquals(login.getString(R.string.name_required), error(login, R.id.etFname));
        assertNull(error(login, R.id.etConfirm));
        signUpForm(login, "Bea", "not-an-email", "secret1", "secret1");
        assertEquals(login.getString(R.string.invalid_email), error(login, R.id.etEmail1));
        assertNull(error(login, R.id.etFname));
        // "short" has five characters, against seven in "secret1".
        signUpForm(login, "Bea", email, "short", "short");
        assertEquals(login.getString(R.string.minimum_6_char), error(login, R.id.etPassword1));
        // After all four attempts no user is signed in, the address can't sign in, so no account
        // was made, and no screen was opened.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "secret1").isSuccessful());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void businessProfileAtSignUpSavesTheDocumentAndOpensHome() {
        FirebaseUser user = signUp("Cal");
        BusinessDetailsSignUp details = Robolectric.buildActivity(BusinessDetailsSignUp.class).setup().get();
        details.findViewById(R.id.etCurrency).performClick();
        ShadowPopupMenu popup = shadowOf(ShadowPopupMenu.getLatestPopupMenu());
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup has one entry for each currency loaded in setup.
        assertEquals(Constants.INSTANCE.getCurrencies().size(), menu.getMenu().size());
        MenuItem euro = null;
        for (int i = 0; i < menu.getMenu().size(); i++) {
            if ("EUR".contentEquals(menu.getMenu().getItem(i).getTitle())) euro = menu.getMenu().getItem(i);
        }
        // The EUR entry's listener is called directly, and it puts that code's symbol into
        // tvSymbol.
        popup.getOnMenuItemClickListener().onMenuItemClick(euro);
        assertEquals(Constants.INSTANCE.getCurrencies().get("EUR"), ((TextView) details.findViewById(R.id.tvSymbol)).getText().toString());
        type(details, R.id.etBusinessName, "Cal's Bikes");
        type(details, R.id.etPhone, "5551234567");
        type(details, R.id.etAddress1, "1 Main St");
        type(details, R.id.etAddress2, "Springfield");
        details.findViewById(R.id.tvSave).performClick();
        idle();
        Map<String, Object> saved = businessDocument(user.getUid());
        assertEquals("Cal's Bikes", saved.get("name"));
        assertEquals("EUR", saved.get("currency"));
        assertEquals(user.getEmail(), saved.get("email"));
        // duedays was never typed, so 7 is what Save writes when the field is left alone, stored
        // as a string.
        assertEquals("7", saved.get("duedays"));
        HomeActivity home = next(details, HomeActivity.class);
        // Home fills Constants.business from the store in the background, hence the wait; the
        // document is then read again to check that opening Home left the saved name in place.
        waitFor(() -> Constants.INSTANCE.getBusiness() != null);
        assertEquals("Cal's Bikes", Constants.INSTANCE.getBusiness().getName());
        assertEquals("Cal's Bikes", businessDocument(user.getUid()).get("name"));
    }

    @Test
    public void skippingTheBusinessProfileOpensHomeWithoutWriting() {
        FirebaseUser user = signUp("Dee");
        BusinessDetailsSignUp details = Robolectric.buildActivity(BusinessDetailsSignUp.class).setup().get();
        details.findViewById(R.id.tvSkip).performClick();
        idle();
        // Null data means Skip wrote no business document.
        assertNull(businessDocument(user.getUid()));
        assertEquals(HomeActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signInOpensHome() {
        FirebaseUser user = signUp("Eve");
        FirebaseAuth.getInstance().signOut();
        LoginActivity login = login();
        type(login, R.id.etEmail, user.getEmail());
        type(login, R.id.etPassword, "secret1");
        login.findViewById(R.id.btSignIn).performClick();
        idle();
        assertEquals(user, FirebaseAuth.getInstance().getCurrentUser());
        next(login, HomeActivity.class);
        // No business document was saved for this account, yet the business Home loads carries the
        // display name given at sign-up.
        waitFor(() -> Constants.INSTANCE.getBusiness() != null);
        assertEquals("Eve", Constants.INSTANCE.getBusiness().getName());
    }

    @Test
    public void signInFaultsShowTheirErrorsAndStay() {
        FirebaseUser user = signUp("Fay");
        FirebaseAuth.getInstance().signOut();
        LoginActivity login = login();
        // The checks run in order, email before password, and each click stops at the first fault:
        // a valid email clears its error, and only then is the missing password reported.
        login.findViewById(R.id.btSignIn).performClick();
        assertEquals(login.getString(R.string.email_required), error(login, R.id.etEmail));
        type(login, R.id.etEmail, "fay@");
        login.findViewById(R.id.btSignIn).performClick();
        assertEquals(login.getString(R.string.invalid_email), error(login, R.id.etEmail));
        type(login, R.id.etEmail, user.getEmail());
        login.findViewById(R.id.btSignIn).performClick();
        assertNull(error(login, R.id.etEmail));
        assertEquals(login.getString(R.string.password_required), error(login, R.id.etPassword));
        type(login, R.id.etPassword, "wrong-password");
        login.findViewById(R.id.btSignIn).performClick();
        idle();
        // A wrong password gets past the form checks and shows the auth error message as a toast,
        // leaving the user signed out on the login screen.
        assertEquals("The password is invalid.", ShadowToast.getTextOfLatestToast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void resetPasswordSendsTheMailToAKnownAddressOnly() {
        FirebaseUser user = signUp("Gus");
        FirebaseAuth.getInstance().signOut();
        LoginActivity login = login();
        type(login, R.id.etEmail, user.getEmail());
        // Reset reads the address from the sign-in field; a known address gets the sent message,
        // and an unknown one gets the auth error text.
        login.findViewById(R.id.tvForgetPassword).performClick();
        idle();
        assertEquals(login.getString(R.string.sent_reset_email), ShadowToast.getTextOfLatestToast());
        type(login, R.id.etEmail, "nobody" + (++addresses) + "@example.com");
        login.findViewById(R.id.tvForgetPassword).performClick();
        idle();
        assertEquals("There is no account with this email address. It may have been deleted.",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pushMessagePostsANotificationAndANewTokenIsStored() {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // A message with neither title nor body posts no notification.
        service.onMessageReceived(new RemoteMessage("sender-42", null, null));
        assertEquals(0, shadowOf(manager).size());
        service.onMessageReceived(new RemoteMessage("sender-42", "Payment received", "Invoice 0003 was paid"));
        // Title and body arrive as the notification's title and text, under NOTIFICATION_ID, on a
        // channel the service has created.
        Notification n = shadowOf(manager).getNotification(Constants.NOTIFICATION_ID);
        assertEquals("Payment received", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Invoice 0003 was paid", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Constants.NOTIFICATION_CHANNEL_ID, n.getChannelId());
        assertTrue(manager.getNotificationChannel(Constants.NOTIFICATION_CHANNEL_ID) != null);
        // A new messaging token is kept under FCM_TOKEN in the app preferences.
        service.onNewToken("token-7");
        assertEquals("token-7", MySharedPreferences.INSTANCE.getData(service, Constants.FCM_TOKEN));
    }
}
