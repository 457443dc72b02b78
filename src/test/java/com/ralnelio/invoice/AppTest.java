package com.ralnelio.invoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.ralnelio.invoice.global.Constants;
import com.ralnelio.invoice.global.GetCurrenciesTask;
import com.ralnelio.invoice.ui.HomeActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * What the job tests share: the app's shared state as at start, a fresh account for each test (the
 * stand-ins keep their data for the whole run), and waiting for the main looper and background work.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    private static int accounts;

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

    /** The next activity that this one started, checked to be of the given class, then shown. */
    protected <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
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
