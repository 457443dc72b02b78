package com.ralnelio.invoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import com.ralnelio.invoice.global.Constants;
import com.ralnelio.invoice.ui.LoginActivity;
import com.ralnelio.invoice.ui.SplashScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Starts the app at its launcher, SplashScreen, and prints the screen it reaches. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startOpensLoginWhenNobodyIsSignedIn() throws Exception {
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.AUTO_TIME, 1);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        for (int i = 0; i < 50 && Constants.INSTANCE.getCurrencies() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("SplashScreen reached " + next.getComponent().getClassName());
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(Constants.INSTANCE.getIS_PREMIUM_MEMBER());
        assertEquals("$", Constants.INSTANCE.getCurrencies().get("USD"));
    }

    @Test
    public void startAsksForAutomaticTime() {
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.AUTO_TIME, 0);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertEquals(splash.getString(R.string.date_time_automatic_error), ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_DATE_SETTINGS, shadowOf(splash).getNextStartedActivityForResult().intent.getAction());
    }
}
