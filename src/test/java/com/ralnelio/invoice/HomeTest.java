/*
 * Checks entering Home, navigation, outside links, sign-out and password change through
 * Robolectric, using the sign-up, drawer and waiting helpers from AppTest. Most tests sign up a
 * named user, open Home and act through views or the drawer. They then assert on the fragment
 * shown, the started intents, toasts and dialogs, and the Firebase auth and store state. The
 * sign-out and recreation tests also count the listeners held on FirebaseAuth and the store, to
 * show that leaving or rebuilding Home leaves none behind and opens just one login screen. The
 * password tests rely on signUp having used the password "secret1".
 */
package com.ralnelio.invoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;
import com.ralnelio.invoice.global.Constants;
import com.ralnelio.invoice.ui.ChangePasswordActivity;
import com.ralnelio.invoice.ui.ClientsFragment;
import com.ralnelio.invoice.ui.EstimatesFragment;
import com.ralnelio.invoice.ui.HomeActivity;
import com.ralnelio.invoice.ui.InvoiceFragment;
import com.ralnelio.invoice.ui.ItemsFragment;
import com.ralnelio.invoice.ui.LoginActivity;
import com.ralnelio.invoice.ui.ReportsFragment;
import com.ralnelio.invoice.ui.SettingsFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

/** The home jobs: entering Home, the drawer and back, its links, sign out and change password. */
public class HomeTest extends AppTest {

    /**
     * Asserts one section in a single call: the fragment class in the container, the title text,
     * and that the search card and the add button both have the given visibility.
     */
    private static void assertSection(HomeActivity home, Class<? extends Fragment> type, String title, int shown) {
        assertEquals(type, home.getSupportFragmentManager().findFragmentById(R.id.flFragmentContainer).getClass());
        assertEquals(title, ((TextView) home.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals(shown, home.findViewById(R.id.cdSearch).getVisibility());
        assertEquals(shown, home.findViewById(R.id.fab).getVisibility());
    }

    @Test
    public void enteringHomeSetsTheUserAndWritesTheSampleBusiness() throws Exception {
        FirebaseUser user = signUp("Hal");
        HomeActivity home = openHome();
        // Entering Home records the signed-in user's uid as the global user id.
        assertEquals(user.getUid(), Constants.INSTANCE.getUSER_ID());
        // The sample business is written at users/<uid>/business/business_details with the user's
        // name, USD and the account email.
        Map<String, Object> saved = FirebaseFirestore.getInstance().collection("users").document(user.getUid())
                .collection("business").document("business_details").get().getResult().getData();
        assertEquals("Hal", saved.get("name"));
        assertEquals("USD", saved.get("currency"));
        assertEquals(user.getEmail(), saved.get("email"));
        // The global store reference reads the same document through the relative business path,
        // so it is rooted at the user's document.
        assertEquals(saved, Constants.INSTANCE.getFirebaseFirestore().collection("business").document("business_details")
                .get().getResult().getData());
        NavigationView nav = home.findViewById(R.id.left_navigation_menu);
        assertEquals("Hal", ((TextView) nav.getHeaderView(0).findViewById(R.id.tvBusinessName)).getText().toString());
        assertSection(home, InvoiceFragment.class, "Hal", View.VISIBLE);
        // Writes a one-byte file where the storage backend keeps objects: under
        // firebase.storage.dir, or a default in the temp directory, at users/<uid>/images/probe.
        File probe = new File(System.getProperty("firebase.storage.dir", System.getProperty("java.io.tmpdir") + "/firebase-storage"),
                "users/" + user.getUid() + "/images/probe");
        probe.getParentFile().mkdirs();
        Files.write(probe.toPath(), new byte[] {1});
        // The global storage reference resolves child "probe" to that file, so it points at the
        // user's images folder.
        assertTrue(Constants.INSTANCE.getFirebaseStorageReference().child("probe").getDownloadUrl().isSuccessful());
    }

    @Test
    public void drawerOpensEachSectionAndBackReturnsToInvoicesThenLeaves() {
        signUp("Ida");
        HomeActivity home = openHome();
        ((NavigationView) home.findViewById(R.id.left_navigation_menu)).getHeaderView(0).performClick();
        idle();
        // Settings and Reports hide search and the add button; Estimates, Items, Clients and
        // Invoices show them.
        assertSection(home, SettingsFragment.class, "Settings", View.GONE);
        drawer(home, R.id.item_estimates);
        assertSection(home, EstimatesFragment.class, "Estimates", View.VISIBLE);
        drawer(home, R.id.item_reports);
        assertSection(home, ReportsFragment.class, "Reports", View.GONE);
        drawer(home, R.id.item_items);
        assertSection(home, ItemsFragment.class, "Items", View.VISIBLE);
        drawer(home, R.id.item_clients);
        assertSection(home, ClientsFragment.class, "Clients", View.VISIBLE);
        drawer(home, R.id.item_settings);
        assertSection(home, SettingsFragment.class, "Settings", View.GONE);
        drawer(home, R.id.item_invoices);
        assertSection(home, InvoiceFragment.class, "Invoices", View.VISIBLE);
        drawer(home, R.id.item_reports);
        // From any section other than Invoices, back returns to Invoices instead of leaving.
        home.onBackPressed();
        idle();
        assertSection(home, InvoiceFragment.class, "Invoices", View.VISIBLE);
        assertFalse(home.isFinishing());
        // At Invoices, the first back only shows the press-again toast.
        home.onBackPressed();
        assertEquals(home.getString(R.string.press_back_again), ShadowToast.getTextOfLatestToast());
        // After 2100 ms the window has lapsed, so this back just starts it again without
        // finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        home.onBackPressed();
        assertFalse(home.isFinishing());
        // Only 1900 ms after that back, a further back falls inside the window and finishes Home,
        // so the window lies between those two waits.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void supportFeedbackAndTermsStartTheirIntents() {
        signUp("Jo");
        HomeActivity home = openHome();
        // Support starts a SENDTO mail intent addressed to the support email string.
        drawer(home, R.id.item_support);
        Intent mail = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + home.getString(R.string.support_email), mail.getDataString());
        drawer(home, R.id.item_feedback);
        // Feedback opens the store page for this app's own package name.
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + home.getPackageName(), store.getDataString());
        // The user is signed out before the login screen is built, so it opens with no current
        // user.
        FirebaseAuth.getInstance().signOut();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // tvTerms links to the sign-up terms string and tvTermsPrivacy to the sign-in one.
        login.findViewById(R.id.tvTerms).performClick();
        assertEquals(login.getString(R.string.terms_privacy_sign_up), shadowOf(login).getNextStartedActivity().getDataString());
        login.findViewById(R.id.tvTermsPrivacy).performClick();
        assertEquals(login.getString(R.string.terms_privacy_sign_in), shadowOf(login).getNextStartedActivity().getDataString());
    }

    @Test
    public void signOutAfterConfirmingOpensLogin() {
        FirebaseUser user = signUp("Kim");
        HomeActivity home = openHome();
        home.findViewById(R.id.ivLogout).performClick();
        // The ivLogout button asks first, with a dialog titled with the confirm_logout text.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.confirm_logout),
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // Confirming signs out, starts Login and finishes Home.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        next(home, LoginActivity.class);
        assertTrue(home.isFinishing());
        // Signed in again in the same run, a second sign-out opens one login screen, not one per Home.
        FirebaseAuth.getInstance().signInWithEmailAndPassword(user.getEmail(), "secret1");
        HomeActivity again = openHome();
        // This time sign-out is reached through the drawer item.
        drawer(again, R.id.item_logout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        next(again, LoginActivity.class);
        // The first Home, already finished, starts nothing on the second sign-out.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    /** Home recreated (as on rotation) leaves no listener of the old one behind, and sign-out still opens one login. */
    @Test
    public void recreatedHomeListensOnceAndSignsOutOnce() {
        signUp("Ned");
        ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).setup();
        // Waits for the business to load so the listener counts are taken after Home has attached
        // everything.
        waitFor(() -> Constants.INSTANCE.getBusiness() != null);
        // held reads how many entries FirebaseAuth keeps in its listeners field.
        int auth = held(FirebaseAuth.getInstance(), "listeners");
        int store = storeListeners();
        // Recreating builds a new Home. Equal counts afterwards mean the old one removed
        // everything it registered.
        c.recreate();
        idle();
        assertEquals(auth, held(FirebaseAuth.getInstance(), "listeners"));
        assertEquals(store, storeListeners());
        drawer(c.get(), R.id.item_logout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        next(c.get(), LoginActivity.class);
        // The one login was taken by next, and no second start follows it.
        assertNull(shadowOf(c.get()).getNextStartedActivity());
    }

    /**
     * Opens the change-password screen from the drawer, built from the intent Home started. It
     * fills in the current, new and confirm fields, taps update, and lets the main looper run so
     * the results and toasts arrive before the caller asserts.
     */
    private static ChangePasswordActivity changePassword(HomeActivity home, String current, String fresh, String confirm) {
        drawer(home, R.id.item_change_password);
        ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        ((EditText) screen.findViewById(R.id.etCurrentPassword)).setText(current);
        ((EditText) screen.findViewById(R.id.etNewPassword)).setText(fresh);
        ((EditText) screen.findViewById(R.id.etConfirmPassword)).setText(confirm);
        screen.findViewById(R.id.btUpdate).performClick();
        idle();
        return screen;
    }

    @Test
    public void changePasswordReplacesThePassword() {
        FirebaseUser user = signUp("Lou");
        HomeActivity home = openHome();
        // Valid input shows the updated toast and closes the screen.
        ChangePasswordActivity screen = changePassword(home, "secret1", "better22", "better22");
        assertEquals(screen.getString(R.string.password_updated), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        FirebaseAuth.getInstance().signOut();
        // The new password signs in afterwards.
        assertTrue(FirebaseAuth.getInstance().signInWithEmailAndPassword(user.getEmail(), "better22").isSuccessful());
    }

    @Test
    public void changePasswordRefusesAWrongCurrentOrAShortOrUnconfirmedNewOne() {
        FirebaseUser user = signUp("Max");
        HomeActivity home = openHome();
        // Five characters fails the six-character minimum, and the error is set on the
        // new-password field.
        ChangePasswordActivity screen = changePassword(home, "secret1", "short", "short");
        assertEquals(screen.getString(R.string.minimum_6_char),
                ((EditText) screen.findViewById(R.id.etNewPassword)).getError());
        // New and confirm values that differ are flagged on the confirm field.
        screen = changePassword(home, "secret1", "better22", "better23");
        assertEquals(screen.getString(R.string.password_mismatch),
                ((EditText) screen.findViewById(R.id.etConfirmPassword)).getError());
        // A wrong current password surfaces the auth error as a toast and keeps the screen open.
        screen = changePassword(home, "wrong-one", "better22", "better22");
        assertEquals("The password is invalid.", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        FirebaseAuth.getInstance().signOut();
        // The original password still signs in, so none of the refused attempts changed it.
        assertTrue(FirebaseAuth.getInstance().signInWithEmailAndPassword(user.getEmail(), "secret1").isSuccessful());
    }
}
