/*
 * Robolectric tests of the Settings fragment and each screen it opens. openSettings signs up a
 * fresh user, opens Home, picks Settings in the drawer and keeps the HomeActivity in home, which
 * next() and the started-activity checks use. Writes are checked by reading the
 * users/<uid>/business/business_details document with business(). waitForToast waits for the toast
 * a screen shows once its write has finished. Some tests set the premium flag after opening
 * Settings to reach premium-only screens. Tests with images run under native graphics so that
 * bitmaps are really encoded and decoded.
 */
package com.ralnelio.invoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bogdwellers.pinchtozoom.ImageMatrixTouchHandler;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.ralnelio.invoice.global.Constants;
import com.ralnelio.invoice.ui.AddInvoiceActivity;
import com.ralnelio.invoice.ui.BusinessDetailsActivity;
import com.ralnelio.invoice.ui.BusinessLogoActivity;
import com.ralnelio.invoice.ui.DefaultEmail;
import com.ralnelio.invoice.ui.HomeActivity;
import com.ralnelio.invoice.ui.IcPassportActivity;
import com.ralnelio.invoice.ui.NotesActivity;
import com.ralnelio.invoice.ui.PaymentsActivity;
import com.ralnelio.invoice.ui.PurchaseSubscriptionActivity;
import com.ralnelio.invoice.ui.SignatureActivity;
import com.ralnelio.invoice.ui.SplashScreen;
import com.ralnelio.invoice.ui.TaxesActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/** Settings and the business profile: each row of the Settings screen, as a user runs it. */
public class SettingsTest extends AppTest {

    /**
     * Set by openSettings; the tests that call tap(home...) or next(home, ...) need openSettings
     * to have run first.
     */
    private HomeActivity home;

    /** Signs up, opens Home and picks Settings in the drawer; returns the Settings view. */
    private View openSettings(String name) {
        signUp(name);
        home = openHome();
        ((NavigationView) home.findViewById(R.id.left_navigation_menu)).getMenu()
                .performIdentifierAction(R.id.item_settings, 0);
        idle();
        return home.getSupportFragmentManager().findFragmentById(R.id.flFragmentContainer).getView();
    }

    /** The stored business document of the signed-in user. */
    private static Map<String, Object> business() {
        // idle() lets the get task finish on the main looper before getResult is read.
        // Task.getResult throws if the task has not completed, and getData is null when the
        // document does not exist.
        Task<DocumentSnapshot> task = FirebaseFirestore.getInstance().collection("users")
                .document(Constants.INSTANCE.getUSER_ID()).collection("business").document("business_details").get();
        idle();
        return task.getResult().getData();
    }

    private static void tap(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    private static void tap(Activity activity, int id) {
        // Searching from the decor view finds an id anywhere in the activity's window, including
        // inside the content frame.
        tap(activity.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void waitForToast(String text) {
        // The assertEquals after the wait makes the failure message show the latest toast if the
        // expected one never arrived.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsShowTheBusinessSummaryAndTheAppVersion() {
        View settings = openSettings("Ann");
        // A fresh user starts with the sign-up name as the business name, the "not available"
        // address, 7 due days, a phone number, the Firebase account email and the "$" symbol.
        assertEquals("Ann", text(settings, R.id.tvName));
        assertEquals("Address, not available", text(settings, R.id.tvAddress));
        assertEquals("7", text(settings, R.id.tvDays));
        assertEquals("5550100000", text(settings, R.id.tvPhone));
        assertEquals(Constants.INSTANCE.getFirebaseAuth().getCurrentUser().getEmail(), text(settings, R.id.tvEmail));
        assertEquals("$", text(settings, R.id.tvCurrency));
        assertEquals("1.0", text(settings, R.id.tvAppVersion));
        assertNotNull(((ImageView) settings.findViewById(R.id.ivLogo)).getDrawable());
        // The loading dialog must be gone or hidden once the business document has been shown; a
        // null latest dialog also passes.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertFalse(loading != null && loading.isShowing());
    }

    /** Settings left for Clients and opened again holds one listener, which shows a changed business. */
    @Test
    public void reopenedSettingsListenOnce() {
        openSettings("Cy");
        // The listener count is taken with Settings open. It must be the same after the round trip
        // through Clients, so reopening does not add a second listener.
        int listeners = storeListeners();
        drawer(home, R.id.item_clients);
        drawer(home, R.id.item_settings);
        assertEquals(listeners, storeListeners());
        // The change is written through the app's own Constants store reference, and the Settings
        // view now in the container must show it.
        Constants.INSTANCE.getFirebaseFirestore().collection(Constants.BUSINESS).document(Constants.BUSINESS_DETAILS)
                .update("name", "Cyd Ltd");
        idle();
        View settings = home.getSupportFragmentManager().findFragmentById(R.id.flFragmentContainer).getView();
        assertEquals("Cyd Ltd", text(settings, R.id.tvName));
    }

    @Test
    public void businessDetailsAreSavedToTheBusinessDocument() {
        View settings = openSettings("Bo");
        tap(settings, R.id.tvBusiness);
        BusinessDetailsActivity details = next(home, BusinessDetailsActivity.class);
        // The form is filled from the business document, so the name starts as the sign-up name.
        assertEquals("Bo", ((EditText) details.findViewById(R.id.etBusinessName)).getText().toString());
        type(details, R.id.etBusinessName, "Bo's Bakery");
        type(details, R.id.etPhone, "+1 555 0123");
        type(details, R.id.etEmail, "bo@bakery.example");
        type(details, R.id.etWebsite, "www.bakery.example");
        type(details, R.id.etAddress1, "1 Main St");
        type(details, R.id.etAddress2, "Springfield");
        tap(details, R.id.tvSave);
        waitForToast("Business Details Updated Successfully");
        Map<String, Object> doc = business();
        // Fields map to document keys by name, except the phone field, which is stored as
        // "number".
        assertEquals("Bo's Bakery", doc.get("name"));
        assertEquals("+1 555 0123", doc.get("number"));
        assertEquals("bo@bakery.example", doc.get("email"));
        assertEquals("www.bakery.example", doc.get("website"));
        assertEquals("1 Main St", doc.get("address1"));
        assertEquals("Springfield", doc.get("address2"));
        // After saving, the screen title shows the new name, and the Settings summary joins
        // address1 and address2 with ", ".
        assertEquals("Bo's Bakery", text(details, R.id.tvTitle));
        assertEquals("1 Main St, Springfield", text(settings, R.id.tvAddress));
    }

    @Test
    public void businessDetailsRejectInvalidFieldsAndWriteNothing() {
        openSettings("Cy");
        tap(home.getSupportFragmentManager().findFragmentById(R.id.flFragmentContainer).getView(), R.id.tvBusiness);
        BusinessDetailsActivity details = next(home, BusinessDetailsActivity.class);
        // Each row gives a field id, a value that field must refuse, and the error the field must
        // then carry. A single space counts as a blank name, and an empty address2 is refused.
        Object[][] cases = {
                {R.id.etBusinessName, " ", "Business Name Required"},
                {R.id.etPhone, "call me", details.getString(R.string.invalid_number)},
                {R.id.etEmail, "cy@", details.getString(R.string.invalid_email)},
                {R.id.etWebsite, "not a site", details.getString(R.string.invalid_website)},
                {R.id.etAddress2, "", "Business Address Required"},
        };
        for (Object[] c : cases) {
            int id = (Integer) c[0];
            // The field's current, valid text is kept and typed back after the check, so each case
            // leaves only one field invalid.
            String good = ((EditText) details.findViewById(id)).getText().toString();
            type(details, id, (String) c[1]);
            tap(details, R.id.tvSave);
            // getError returns a CharSequence; String.valueOf turns it into a String for the
            // comparison, and into "null" if no error was set.
            assertEquals(c[2], String.valueOf(((EditText) details.findViewById(id)).getError()));
            type(details, id, good);
        }
        // No save went through, so the name is still the sign-up name and address2 still the
        // stored "not available".
        assertEquals("Cy", business().get("name"));
        assertEquals("not available", business().get("address2"));
    }

    @Test
    public void logoIsAPremiumFeatureForAFreeUser() {
        openSettings("Di");
        tap(home.getSupportFragmentManager().findFragmentById(R.id.flFragmentContainer).getView(), R.id.tvBusiness);
        BusinessDetailsActivity details = next(home, BusinessDetailsActivity.class);
        // A free user's tap on the logo gets the Subscription Required dialog rather than the logo
        // screen. Its positive button starts the purchase screen from the details activity.
        tap(details, R.id.ivLogo);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Subscription Required", shadowOf(alert).getTitle().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        next(details, PurchaseSubscriptionActivity.class);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void premiumUserPicksUploadsAndZoomsTheLogo() throws Exception {
        openSettings("Ed");
        Constants.INSTANCE.setIS_PREMIUM_MEMBER(true);
        tap(home.getSupportFragmentManager().findFragmentById(R.id.flFragmentContainer).getView(), R.id.tvBusiness);
        BusinessDetailsActivity details = next(home, BusinessDetailsActivity.class);
        tap(details, R.id.ivLogo);
        BusinessLogoActivity logo = next(details, BusinessLogoActivity.class);
        // The logo image carries an ImageMatrixTouchHandler as its touch listener, which is what
        // makes it pinch-zoomable.
        assertTrue(shadowOf((View) logo.findViewById(R.id.ivBusinessLogo)).getOnTouchListener() instanceof ImageMatrixTouchHandler);

        // Storage permission is granted first, so ivEdit goes straight to the image chooser.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Constants.INSTANCE.getSTORAGE_PERMISSION());
        tap(logo, R.id.ivEdit);
        // The pick is a chooser wrapping ACTION_PICK on the external images Uri, started for a
        // result.
        Intent chooser = shadowOf(logo).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());

        // The bytes are written to a temp file, and its file Uri is handed back as the chooser
        // result, as a gallery would return a picked image.
        File picked = File.createTempFile("logo", ".png");
        byte[] png = java.util.Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            out.write(png);
        }
        shadowOf(logo).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        waitForToast("Business Logo Updated Successfully");
        String url = (String) business().get("logo");
        // The stored logo URL ends with the upload name. Its path names a local file holding
        // exactly the picked bytes, and the global business object carries the same URL.
        assertTrue(url, url.endsWith("/images/business_logo"));
        assertTrue(java.util.Arrays.equals(png, java.nio.file.Files.readAllBytes(new File(Uri.parse(url).getPath()).toPath())));
        assertEquals(url, Constants.INSTANCE.getBusiness().getLogo());
    }

    @Test
    public void aFailedLogoUploadEndsTheLoadingWithTheError() throws Exception {
        openSettings("Eli");
        Constants.INSTANCE.setIS_PREMIUM_MEMBER(true);
        tap(home.getSupportFragmentManager().findFragmentById(R.id.flFragmentContainer).getView(), R.id.tvBusiness);
        BusinessDetailsActivity details = next(home, BusinessDetailsActivity.class);
        tap(details, R.id.ivLogo);
        BusinessLogoActivity logo = next(details, BusinessLogoActivity.class);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Constants.INSTANCE.getSTORAGE_PERMISSION());
        tap(logo, R.id.ivEdit);
        Intent chooser = shadowOf(logo).getNextStartedActivityForResult().intent;
        // failUploads() is called only after the chooser has started, and the result then goes to
        // an upload that is expected to fail. The picked temp file here is empty.
        failUploads();
        shadowOf(logo).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(File.createTempFile("logo", ".png"))));
        // assertUploadFailed is given the logo activity and the upload name "business_logo".
        assertUploadFailed(logo, "business_logo");
    }

    @Test
    public void currencyDialogWritesTheCurrency() {
        View settings = openSettings("Fi");
        tap(settings, R.id.rlCurrency);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The currency field starts from the stored code "USD". Clicking it opens a chooser in
        // which choose("EUR") picks the euro, and the symbol next to it updates.
        assertEquals("USD", ((EditText) dialog.findViewById(R.id.etCurrency)).getText().toString());
        dialog.findViewById(R.id.etCurrency).performClick();
        idle();
        choose("EUR");
        assertEquals("€", ((TextView) dialog.findViewById(R.id.tvSymbol)).getText().toString());
        dialog.findViewById(R.id.tvDone).performClick();
        waitForToast("Updated Successfully");
        assertFalse(dialog.isShowing());
        // The document stores the code "EUR", while the Settings row shows the symbol "€".
        assertEquals("EUR", business().get("currency"));
        assertEquals("€", text(settings, R.id.tvCurrency));
    }

    @Test
    public void dueDaysDialogWritesTheDueDaysThatNewInvoicesUse() {
        View settings = openSettings("Gu");
        tap(settings, R.id.tvDueDays);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText days = dialog.findViewById(R.id.etDueDays);
        assertEquals("7", days.getText().toString());
        // A blank value of one space gives the "Required" error and keeps the dialog open, so
        // nothing is written.
        days.setText(" ");
        dialog.findViewById(R.id.tvDone).performClick();
        idle();
        assertEquals("Required", String.valueOf(days.getError()));
        assertTrue(dialog.isShowing());
        days.setText("30");
        dialog.findViewById(R.id.tvDone).performClick();
        waitForToast("Updated Successfully");
        assertFalse(dialog.isShowing());
        // Due days are stored as the string "30", not a number.
        assertEquals("30", business().get("duedays"));
        assertEquals("30", text(settings, R.id.tvDays));

        AddInvoiceActivity invoice = Robolectric.buildActivity(AddInvoiceActivity.class).setup().get();
        // An editor opened after the change dates the due day 30 days ahead. 30L keeps 30 *
        // 86400000 (2,592,000,000 ms) from overflowing int.
        assertEquals(new SimpleDateFormat("dd MMMM, yyyy").format(new Date(System.currentTimeMillis() + 30L * 86400000)),
                text(invoice, R.id.tvDue));
    }

    @Test
    public void taxesAreAddedAndDeletedWithTheBusinessList() {
        View settings = openSettings("Hal");
        tap(settings, R.id.tvCurrencyTax);
        TaxesActivity taxes = next(home, TaxesActivity.class);
        // With no taxes stored, the list header is hidden; it shows once the list has entries.
        assertEquals(View.GONE, taxes.findViewById(R.id.tvTaxesHeader).getVisibility());
        type(taxes, R.id.etTaxName, "GST");
        tap(taxes, R.id.tvAdd);
        // A tax name without a percentage is refused with an error on the percentage field.
        assertEquals("% Required", String.valueOf(((EditText) taxes.findViewById(R.id.etTaxPercentage)).getError()));
        type(taxes, R.id.etTaxPercentage, "5");
        tap(taxes, R.id.tvAdd);
        waitForToast("Added Successfully");
        type(taxes, R.id.etTaxName, "VAT");
        type(taxes, R.id.etTaxPercentage, "7.5");
        tap(taxes, R.id.tvAdd);
        // Taxes are stored as a list of maps with string values under "tax_name" and
        // "tax_percentage", in the order they were added; the global business list follows.
        List<?> stored = (List<?>) business().get("listTaxes");
        assertEquals(2, stored.size());
        assertEquals("VAT", ((Map<?, ?>) stored.get(1)).get("tax_name"));
        assertEquals("7.5", ((Map<?, ?>) stored.get(1)).get("tax_percentage"));
        assertEquals(View.VISIBLE, taxes.findViewById(R.id.tvTaxesHeader).getVisibility());
        assertEquals(2, Constants.INSTANCE.getBusiness().getListTaxes().size());

        RecyclerView rows = taxes.findViewById(R.id.rvTaxes);
        // The list must be measured and laid out before findViewHolderForAdapterPosition returns a
        // bound row.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1000, 1000);
        View first = rows.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("GST", text(first, R.id.tvTaxName));
        // Deleting row 0 removes GST from the stored list, which leaves VAT at index 0, and from
        // the adapter.
        tap(first, R.id.ivDelete);
        waitForToast("Deleted Successfully");
        stored = (List<?>) business().get("listTaxes");
        assertEquals(1, stored.size());
        assertEquals("VAT", ((Map<?, ?>) stored.get(0)).get("tax_name"));
        assertEquals(1, rows.getAdapter().getItemCount());
    }

    @Test
    public void paymentDetailsAreSavedAndPrefilledNextTime() {
        View settings = openSettings("Ivy");
        tap(settings, R.id.tvPayments);
        PaymentsActivity payments = next(home, PaymentsActivity.class);
        type(payments, R.id.etPaypal, "ivy at example");
        tap(payments, R.id.tvSave);
        // An address without "@" fails the check, and the "paypal" key is never written.
        assertEquals("Invalid Address", String.valueOf(((EditText) payments.findViewById(R.id.etPaypal)).getError()));
        assertNull(business().get("paypal"));

        type(payments, R.id.etPaypal, "ivy@example.com");
        type(payments, R.id.etCheck, "Ivy Ltd");
        type(payments, R.id.etBankName, "First Bank");
        type(payments, R.id.etBank, "Downtown");
        type(payments, R.id.etCode, "FB123");
        type(payments, R.id.etAccountNumber, "000111");
        tap(payments, R.id.tvSave);
        waitForToast("Updated successfully");
        Map<String, Object> doc = business();
        // Keys do not follow the field names one to one: etBankName is stored as "bank", etBank as
        // "bankname" and etCode as "bankcode".
        assertEquals("ivy@example.com", doc.get("paypal"));
        assertEquals("Ivy Ltd", doc.get("check"));
        assertEquals("First Bank", doc.get("bank"));
        assertEquals("Downtown", doc.get("bankname"));
        assertEquals("FB123", doc.get("bankcode"));
        assertEquals("000111", doc.get("accountnumber"));

        // Opening Payments again fills every field from the stored document.
        tap(settings, R.id.tvPayments);
        PaymentsActivity again = next(home, PaymentsActivity.class);
        assertEquals("ivy@example.com", text(again, R.id.etPaypal));
        assertEquals("First Bank", text(again, R.id.etBankName));
        assertEquals("Downtown", text(again, R.id.etBank));
    }

    @Test
    public void defaultNotesAndTermsAreSavedAndPrefillANewInvoice() {
        View settings = openSettings("Jo");
        tap(settings, R.id.tvNotes);
        NotesActivity notes = next(home, NotesActivity.class);
        type(notes, R.id.etNotes, "Thank you");
        type(notes, R.id.etTerms, "Net 30");
        tap(notes, R.id.tvSave);
        waitForToast("Updated Successfully");
        assertEquals("Thank you", business().get("notes"));
        assertEquals("Net 30", business().get("terms"));

        tap(settings, R.id.tvNotes);
        NotesActivity again = next(home, NotesActivity.class);
        // The notes screen reopens read-only: the fields are not focusable until tvEditNotes is
        // tapped.
        assertFalse(again.findViewById(R.id.etNotes).isFocusable());
        tap(again, R.id.tvEditNotes);
        assertTrue(again.findViewById(R.id.etNotes).isFocusable());
        // An editor opened after the save takes its notes and terms from the stored defaults.
        AddInvoiceActivity invoice = Robolectric.buildActivity(AddInvoiceActivity.class).setup().get();
        assertEquals("Thank you", text(invoice, R.id.etNotes));
        assertEquals("Net 30", text(invoice, R.id.etTerms));
    }

    @Test
    public void defaultEmailSubjectAndMessageAreSaved() {
        View settings = openSettings("Kim");
        tap(settings, R.id.tvDefaultEmail);
        DefaultEmail email = next(home, DefaultEmail.class);
        type(email, R.id.etSubject, "Your invoice");
        type(email, R.id.etMessage, "Please find it attached.");
        tap(email, R.id.tvSave);
        waitForToast("Updated Successfully");
        // Subject and message are stored under "subject" and "message". The screen reopens filled
        // with them.
        assertEquals("Your invoice", business().get("subject"));
        assertEquals("Please find it attached.", business().get("message"));
        tap(settings, R.id.tvDefaultEmail);
        assertEquals("Your invoice", text(next(home, DefaultEmail.class), R.id.etSubject));
    }

    @Test
    public void icPassportAndRegistrationAreSaved() {
        View settings = openSettings("Lu");
        tap(settings, R.id.tvPanReg);
        IcPassportActivity ic = next(home, IcPassportActivity.class);
        type(ic, R.id.etPAN, "P1234567");
        type(ic, R.id.etReg, "REG-42");
        tap(ic, R.id.tvSave);
        waitForToast("Updated Successfully");
        // The IC/passport and registration fields are stored under "pan" and "reg" and fill the
        // screen when it reopens.
        assertEquals("P1234567", business().get("pan"));
        assertEquals("REG-42", business().get("reg"));
        tap(settings, R.id.tvPanReg);
        IcPassportActivity again = next(home, IcPassportActivity.class);
        assertEquals("P1234567", text(again, R.id.etPAN));
        assertEquals("REG-42", text(again, R.id.etReg));
    }

    @Test
    public void signatureIsAPremiumFeatureForAFreeUser() {
        View settings = openSettings("Mo");
        tap(settings, R.id.tvSignature);
        assertEquals("Subscription Required", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The dialog is the only result for a free user; no activity is started.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void premiumUserDrawsSavesSeesAndDeletesTheSignature() throws Exception {
        View settings = openSettings("Ned");
        Constants.INSTANCE.setIS_PREMIUM_MEMBER(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Constants.INSTANCE.getSTORAGE_PERMISSION());
        tap(settings, R.id.tvSignature);
        SignatureActivity sign = next(home, SignatureActivity.class);
        View ink = sign.findViewById(R.id.ink);
        assertEquals(View.VISIBLE, ink.getVisibility());
        // With no stored signature, the drawing view shows and delete is disabled.
        assertFalse(sign.findViewById(R.id.tvDeleteSignature).isEnabled());

        // the media store row the drawing goes to: the gallery's storage, answered here
        shadowOf(sign.getContentResolver()).setNextDatabaseIdForInserts(40);
        // The streams are registered on row 41, the Uri the shadow resolver returns for the next
        // insert once its counter is set to 40.
        Uri row = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/41");
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        shadowOf(sign.getContentResolver()).registerOutputStream(row, image);
        // The output stream keeps what the app writes, and the supplier replays those same bytes,
        // so reading the row back yields the drawn image.
        shadowOf(sign.getContentResolver()).registerInputStreamSupplier(row, () -> new ByteArrayInputStream(image.toByteArray()));

        // A down, move and up sequence draws one stroke on the ink view, so there is something to
        // save.
        ink.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        ink.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 60, 40, 0));
        ink.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, 90, 20, 0));
        tap(sign, R.id.tvOK);
        waitForToast("Signature Updated Successfully");
        assertTrue(sign.isFinishing());
        String url = (String) business().get("signature");
        // The stored URL ends with the upload name, and its path is a local file that decodes as a
        // bitmap.
        assertTrue(url, url.endsWith("/images/business_details"));
        assertNotNull(android.graphics.BitmapFactory.decodeFile(Uri.parse(url).getPath()));

        tap(settings, R.id.tvSignature);
        // With a stored signature, the screen shows it in ivSign, hides the ink view and disables
        // OK, leaving delete as the only action.
        SignatureActivity again = next(home, SignatureActivity.class);
        // Glide waits for the view's first frame: let the clock run as well
        for (int i = 0; i < 100 && ((ImageView) again.findViewById(R.id.ivSign)).getDrawable() == null; i++) {
            // At most 100 rounds of 50 ms of looper time plus 20 ms of real sleep: about 5 s of
            // clock and 2 s of wall time for the image load.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertEquals(View.VISIBLE, again.findViewById(R.id.ivSign).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.ink).getVisibility());
        assertFalse(again.findViewById(R.id.tvOK).isEnabled());
        assertNotNull(((ImageView) again.findViewById(R.id.ivSign)).getDrawable());
        tap(again, R.id.tvDeleteSignature);
        waitForToast("Signature Deleted Successfully");
        // Delete stores an empty string under "signature" rather than removing the key, then
        // finishes.
        assertEquals("", business().get("signature"));
        assertTrue(again.isFinishing());
    }

    /** A gallery that takes the new row but can't store its image. */
    public static class FullGallery extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues v) { return ContentUris.withAppendedId(uri, 1); }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void signatureSaveAndLoadFailuresEndTheLoadingAndKeepTheStoredSignature() throws Exception {
        View settings = openSettings("Sid");
        Constants.INSTANCE.setIS_PREMIUM_MEMBER(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Constants.INSTANCE.getSTORAGE_PERMISSION());
        tap(settings, R.id.tvSignature);
        SignatureActivity sign = next(home, SignatureActivity.class);
        Uri row = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/41");
        // The shadow streams are set up as in the success test, but the input supplies a single
        // byte.
        shadowOf(sign.getContentResolver()).setNextDatabaseIdForInserts(40);
        shadowOf(sign.getContentResolver()).registerOutputStream(row, new ByteArrayOutputStream());
        shadowOf(sign.getContentResolver()).registerInputStreamSupplier(row, () -> new ByteArrayInputStream(new byte[1]));
        // With uploads failing, OK must end in the upload failure for "business_details" and leave
        // the signature screen open.
        failUploads();
        tap(sign, R.id.tvOK);
        assertUploadFailed(sign, "business_details");
        assertFalse(sign.isFinishing());

        // Registering FullGallery under the media authority sends the next insert to it, so this
        // time the image cannot be written at all.
        Robolectric.setupContentProvider(FullGallery.class, MediaStore.AUTHORITY);
        tap(sign, R.id.tvOK);
        // This failure ends with a toast and no progress dialog, before any upload starts.
        assertEquals("Signature could not be saved", ShadowToast.getTextOfLatestToast());
        assertNull(sign.getProgressDialog());

        // the stored signature's server can't be reached this time
        String url = "http://127.0.0.1:1/signature.png";
        // The stored signature now points at a server that cannot be reached.
        Constants.INSTANCE.getFirebaseFirestore().collection("business").document("business_details").update("signature", url);
        idle();
        tap(settings, R.id.tvSignature);
        SignatureActivity again = next(home, SignatureActivity.class);
        // When the stored signature cannot be loaded, the screen finishes on its own. The loop
        // waits up to about 5 s of looper time for that.
        for (int i = 0; i < 100 && !again.isFinishing(); i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(again.isFinishing());
        idle();
        // The failed load leaves the stored URL in place.
        assertEquals(url, business().get("signature"));
    }

    @Test
    public void checkForUpdateEndsNotAvailableWhenTheStoreCannotBeReached() {
        View settings = openSettings("Ola");
        tap(settings, R.id.rlCheckUpdate);
        Dialog loading = ShadowDialog.getLatestDialog();
        // With no store reachable, the check ends with the toast, closes its loading dialog and
        // starts nothing.
        waitFor(() -> "App not Available in Play Store".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("App not Available in Play Store", ShadowToast.getTextOfLatestToast());
        assertFalse(loading.isShowing());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void settingsRecreatedBeforeTheStoreAnswersDoesNotCrash() {
        signUp("Uma");
        ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).setup();
        ((NavigationView) c.get().findViewById(R.id.left_navigation_menu)).getMenu()
                .performIdentifierAction(R.id.item_settings, 0);
        idle();
        List<Runnable> background = new ArrayList<>();
        // Async tasks are queued in background instead of running, so the check is still in flight
        // when the activity is recreated. The queued work runs only after the fragment that
        // started it is gone.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        tap(c.get().getSupportFragmentManager().findFragmentById(R.id.flFragmentContainer).getView(), R.id.rlCheckUpdate);
        c.recreate();
        background.forEach(Runnable::run);
        idle();
        // The late result must start no activity on the recreated Home, and the test passes only
        // if nothing throws.
        assertNull(shadowOf(c.get()).getNextStartedActivity());
    }

    @Test
    public void privacyAndSubscriptionLinks() {
        View settings = openSettings("Pat");
        tap(settings, R.id.tvPrivacy);
        // Privacy opens ACTION_VIEW on the policy link constant.
        Intent privacy = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals(Constants.PRIVACY_POLICY_LINK, privacy.getDataString());

        tap(settings, R.id.tvCheckSubscription);
        // A free user gets a toast and no activity. A premium user is sent to the restore link
        // with the app's package name appended.
        assertEquals("No active subscription", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());
        Constants.INSTANCE.setIS_PREMIUM_MEMBER(true);
        tap(settings, R.id.tvCheckSubscription);
        assertEquals(home.getString(R.string.restore_link) + home.getPackageName(),
                shadowOf(home).getNextStartedActivity().getDataString());
    }

    @Test
    public void purchaseAsksTheBillingLibraryWhichAnswersUnpaid() {
        // Automatic time is turned on in global settings before the splash screen starts, and the
        // splash leads to Home with a billing process set up.
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.AUTO_TIME, 1);
        signUp("Quinn");
        home = next(Robolectric.buildActivity(SplashScreen.class).setup().get(), HomeActivity.class);
        assertNotNull(Constants.INSTANCE.getBillingProcess());
        home.findViewById(R.id.btSubscribe).performClick();
        idle();
        PurchaseSubscriptionActivity buy = next(home, PurchaseSubscriptionActivity.class);
        // The monthly plan shows by default. Each header shows its card, hides the other and sets
        // getOpened to "monthly" or "yearly".
        assertEquals(View.VISIBLE, buy.findViewById(R.id.cvMonthly).getVisibility());
        assertEquals(View.GONE, buy.findViewById(R.id.cvAnnual).getVisibility());
        tap(buy, R.id.tvAnnual);
        assertEquals(View.GONE, buy.findViewById(R.id.cvMonthly).getVisibility());
        assertEquals(View.VISIBLE, buy.findViewById(R.id.cvAnnual).getVisibility());
        assertEquals("yearly", buy.getOpened());
        // The purchase button reads "Pay " plus the yearly price without its "/year" suffix.
        assertEquals("Pay " + text(buy, R.id.tvYearlyPrice).replace("/year", ""), text(buy, R.id.btPurchase));
        tap(buy, R.id.tvMonthly);
        assertEquals("monthly", buy.getOpened());
        assertEquals(View.VISIBLE, buy.findViewById(R.id.cvMonthly).getVisibility());

        // Earlier starts are cleared, so the null below covers only what the purchase tap starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        tap(buy, R.id.btPurchase);
        assertNull(shadowOf(buy).getNextStartedActivity());
        // The purchase starts no activity, and the billing library reports no monthly
        // subscription, so the premium flag stays false.
        assertFalse(Constants.INSTANCE.getBillingProcess().isSubscribed(Constants.MONTHLY_SUBSCRIPTION));
        assertFalse(Constants.INSTANCE.getIS_PREMIUM_MEMBER());
    }
}
