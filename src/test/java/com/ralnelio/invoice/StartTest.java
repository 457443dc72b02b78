/*
 * Drives SplashScreen under Robolectric in three device states and checks where it leads: the
 * login screen with default currencies and no premium flag when nobody is signed in, the home
 * screen with the signed-up business loaded after a sign-up, and a toast plus a date-settings
 * request when automatic time is off. Each test first writes the global AUTO_TIME setting, because
 * a zero value makes the splash screen ask for automatic time.
 */
package com.ralnelio.invoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import com.ralnelio.invoice.global.Constants;
import com.ralnelio.invoice.ui.HomeActivity;
import com.ralnelio.invoice.ui.LoginActivity;
import com.ralnelio.invoice.ui.SplashScreen;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Starts the app at its launcher, SplashScreen, and prints the screen it reaches. */
public class StartTest extends AppTest {

    @Test
    public void startOpensLoginWhenNobodyIsSignedIn() throws Exception {
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.AUTO_TIME, 1);
        // Clearing currencies first lets the wait below tell when the splash screen has loaded
        // them; a value left over from an earlier test would pass the wait at once.
        Constants.INSTANCE.setCurrencies(null);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // Polls until currencies are non-null, so the premium and currency asserts below run
        // against the loaded state.
        waitFor(() -> Constants.INSTANCE.getCurrencies() != null);
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("SplashScreen reached " + next.getComponent().getClassName());
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(Constants.INSTANCE.getIS_PREMIUM_MEMBER());
        assertEquals("$", Constants.INSTANCE.getCurrencies().get("USD"));
    }

    @Test
    public void startOpensHomeForTheSignedInUser() {
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.AUTO_TIME, 1);
        // Signing up before SplashScreen is built is the only difference from the first test, and
        // it leads to HomeActivity instead of LoginActivity.
        signUp("Ann");
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        HomeActivity home = next(splash, HomeActivity.class);
        // The business may still be null when HomeActivity is reached, so the name is read only
        // after waiting for it.
        waitFor(() -> Constants.INSTANCE.getBusiness() != null);
        assertEquals("Ann", Constants.INSTANCE.getBusiness().getName());
    }

    @Test
    public void startAsksForAutomaticTime() {
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.AUTO_TIME, 0);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertEquals(splash.getString(R.string.date_time_automatic_error), ShadowToast.getTextOfLatestToast());
        // Reading the request for a result checks that the date settings screen was opened with
        // startActivityForResult, not a plain start.
        assertEquals(Settings.ACTION_DATE_SETTINGS, shadowOf(splash).getNextStartedActivityForResult().intent.getAction());
    }
}
