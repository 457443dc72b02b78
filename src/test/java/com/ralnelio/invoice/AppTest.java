package com.ralnelio.invoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.firestore.FirebaseFirestore;
import com.ralnelio.invoice.global.BaseActivity;
import com.ralnelio.invoice.global.Constants;
import com.ralnelio.invoice.global.GetCurrenciesTask;
import com.ralnelio.invoice.ui.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What the job tests share: the app's shared state as at start, a fresh account for each test (the
 * stand-ins keep their data for the whole run), waiting for the main looper and background work, and a
 * user's taps and typing.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    private static int accounts;
    private final String storageDir = System.getProperty("firebase.storage.dir");

    @Before
    public void startFresh() throws Exception {
        FirebaseAuth.getInstance().signOut();
        Constants c = Constants.INSTANCE;
        c.setBusiness(null);
        c.setIS_PREMIUM_MEMBER(false);
        c.setFirebaseFirestore(null);
        c.setUSER_ID(null);
        c.setAlInvoices(null);
        c.setAlEstimates(null);
        c.setAlClients(null);
        c.setCurrencies(null);
        new GetCurrenciesTask().execute(RuntimeEnvironment.getApplication().getAssets().open("currency.json"));
        waitFor(() -> c.getCurrencies() != null);
    }

    @After
    public void storageBack() {
        if (storageDir == null) {
            System.clearProperty("firebase.storage.dir");
        } else {
            System.setProperty("firebase.storage.dir", storageDir);
        }
    }

    /** Uploads fail from now until the test ends: the storage folder is a regular file. */
    protected static void failUploads() throws IOException {
        System.setProperty("firebase.storage.dir", File.createTempFile("storage", ".file").getPath());
    }

    /** The upload of this stored file failed: its error is shown and the loading dialog is gone. */
    protected static void assertUploadFailed(BaseActivity a, String file) {
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains(file));
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()).contains(file));
        assertNull(a.getProgressDialog());
    }

    /** Creates and signs in a new account with this display name. */
    protected FirebaseUser signUp(String name) {
        String email = "user" + (++accounts) + "@example.com";
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1");
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        user.updateProfile(new UserProfileChangeRequest.Builder().setDisplayName(name).build());
        idle();
        return user;
    }

    /** Opens the home screen of the signed-in user and waits for the business profile. */
    protected HomeActivity openHome() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor(() -> Constants.INSTANCE.getBusiness() != null);
        return home;
    }

    /** The next activity that this one started (waiting for it), checked to be of the given class, then shown. */
    protected <T extends Activity> T next(Activity from, Class<T> type) {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Taps this item of Home's drawer. */
    protected static void drawer(HomeActivity home, int item) {
        ((NavigationView) home.findViewById(R.id.left_navigation_menu)).getMenu().performIdentifierAction(item, 0);
        idle();
    }

    /** How many text watchers Home's shared search field holds. */
    protected static int searchWatchers(Activity home) {
        return shadowOf((EditText) home.findViewById(R.id.etSearch)).getWatchers().size();
    }

    /** How many snapshot listeners the store holds. */
    protected static int storeListeners() {
        return held(FirebaseFirestore.getInstance(), "registrations");
    }

    /** The size of a stand-in's own list of listeners. */
    protected static int held(Object stub, String field) {
        try {
            Field f = stub.getClass().getDeclaredField(field);
            f.setAccessible(true);
            return ((List<?>) f.get(stub)).size();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    protected static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    protected static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    protected static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Taps the entry with this title in the popup menu shown last, as the user would. */
    protected static void choose(String title) {
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("no popup shown", window);
        ListView list = listIn(window.getContentView());
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (title.equals(adapter.getItem(i).toString())) {
                list.performItemClick(null, i, adapter.getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no popup entry " + title);
    }

    protected static ListView listIn(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = listIn(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, letting background threads work; five seconds at most. */
    protected static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }
}
