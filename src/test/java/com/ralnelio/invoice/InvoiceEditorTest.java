/*
 * Tests the invoice editor through the screens it opens: the client and item pickers, the
 * selected-item screen, the date dialogs and the attachment screen. Each test opens the editor
 * with openEditor and drives the screen in front. It then resumes the editor and checks its views,
 * the static selection in AddInvoiceActivity.Companion and the user's Firestore collections.
 * Screens started for a result get their answers through receiveResult. Once registered, the
 * Contacts provider answers the contact lookup.
 */
package com.ralnelio.invoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.firestore.DocumentSnapshot;
import com.ralnelio.invoice.modals.Attachment;
import com.ralnelio.invoice.modals.Client;
import com.ralnelio.invoice.modals.Item;
import com.ralnelio.invoice.modals.Tax;
import com.ralnelio.invoice.ui.AddAttachmentActivity;
import com.ralnelio.invoice.ui.AddClientActivity;
import com.ralnelio.invoice.ui.AddInvoiceActivity;
import com.ralnelio.invoice.ui.AddItemActivity;
import com.ralnelio.invoice.ui.ClientsActivity;
import com.ralnelio.invoice.ui.ItemsActivity;
import com.ralnelio.invoice.ui.ViewSelectedItemActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** The invoice editor's own jobs: client, line items and totals, dates, attachments. */
public class InvoiceEditorTest extends InvoiceBase {

    private static List<Item> items() {
        // Live access to the static selection that InvoiceBase clears before each test, so tests
        // can read what the editor holds without going through views.
        return AddInvoiceActivity.Companion.getSelectedItems();
    }

    @Test
    public void typedClientBecomesTheInvoiceClientAndIsSavedWhenAsked() {
        AddInvoiceActivity e = openEditor(new Intent(home, AddInvoiceActivity.class));
        // Save is checked, so the typed client must also land in the clients collection, which is
        // empty for the new user.
        AddClientActivity c = addClient("Ann Lee", "ann@example.com", true);
        assertTrue(c.isFinishing());
        assertEquals("Ann Lee", text(e, R.id.tvClient));
        assertEquals("ann@example.com", AddInvoiceActivity.Companion.getSelectedClient().getEmail());
        List<DocumentSnapshot> clients = stored(user("clients"));
        assertEquals(1, clients.size());
        assertEquals("Ann Lee", clients.get(0).toObject(Client.class).getName());
    }

    /**
     * Answers every query with one row whatever the URI, projection or selection. The client
     * screen's lookup of a picked phone contact therefore always reads number "555 0199" and name
     * "Zoe Ray". The columns are phone number then display name, and writes are ignored.
     */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.Contacts.DISPLAY_NAME});
            c.addRow(new Object[]{"555 0199", "Zoe Ray"});
            return c;
        }

        /**
         * Returning true lets Robolectric treat the provider as started.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** A saved client, a phone contact, and the checks of the typed fields; unsaved, nothing is stored. */
    @Test
    public void clientIsPickedFromSavedOnesOrContactsAndChecked() {
        // This is the only stored client, so it is row 0 of the clients list below.
        user("clients").add(new Client("Max Bell", "5550111", "max@example.com", "2 Hill Road"));
        openEditor(new Intent(home, AddInvoiceActivity.class));
        click(editor.get(), R.id.cdPickClient);
        ActivityController<AddClientActivity> client = open(editor.get(), AddClientActivity.class);
        AddClientActivity c = client.get();
        click(c, R.id.tvPickClient);
        ClientsActivity list = next(c, ClientsActivity.class);
        row(list, R.id.rvAll, 0).performClick();
        assertTrue(list.isFinishing());
        // The clients list has finished. Pausing and resuming the client screen is how it takes
        // the pick, as backToEditor does for the editor.
        client.pause().resume();
        assertEquals("Max Bell", text(c, R.id.etBillingName));
        assertEquals("2 Hill Road", text(c, R.id.etAddress));

        // Registered under the contacts authority so queries on the phone content URI reach
        // Contacts.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        click(c, R.id.tvPickContact);
        Intent pick = shadowOf(c).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Contacts ignores the "1" row id, so any phone URI gives the same row.
        shadowOf(c).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "1")));
        assertEquals("Zoe Ray", text(c, R.id.etBillingName));
        assertEquals("555 0199", text(c, R.id.etMobile));

        // Each field is checked on save. Letters in the mobile, or an email with nothing after @,
        // leave the screen open with an error on that field.
        type(c, R.id.etMobile, "call me");
        click(c, R.id.tvSave);
        assertNotNull(((EditText) c.findViewById(R.id.etMobile)).getError());
        type(c, R.id.etMobile, "5550199");
        type(c, R.id.etEmail, "zoe@");
        click(c, R.id.tvSave);
        assertNotNull(((EditText) c.findViewById(R.id.etEmail)).getError());
        // An empty email passes, so the address is optional.
        type(c, R.id.etEmail, "");
        ((CheckBox) c.findViewById(R.id.cbSave)).setChecked(false);
        click(c, R.id.tvSave);
        assertTrue(c.isFinishing());
        assertEquals("Zoe Ray", AddInvoiceActivity.Companion.getSelectedClient().getName());
        // With save unchecked, the store still holds Max Bell alone.
        assertEquals(1, stored(user("clients")).size());
    }

    @Test
    public void lineItemJoinsWithItsUnitsAndIsChangedOrRemovedFromItsRow() {
        AddInvoiceActivity e = openEditor(new Intent(home, AddInvoiceActivity.class));
        addItem("Pen", "3", "2.5", "No Tax");
        // The "No Tax" choice is kept as tax "0".
        assertEquals("0", items().get(0).getTax());
        LinearLayout rows = e.findViewById(R.id.parentItems);
        assertEquals(1, rows.getChildCount());
        assertEquals("Pen", ((TextView) rows.getChildAt(0).findViewById(R.id.etItemName)).getText().toString());
        // 3 units at 2.5 give 7.50, shown to two places.
        assertEquals("7.50", ((TextView) rows.getChildAt(0).findViewById(R.id.etAmount)).getText().toString());

        // The units cell opens the selected-item screen for that line, with its quantity filled
        // in.
        rows.getChildAt(0).findViewById(R.id.etUnits).performClick();
        ViewSelectedItemActivity view = next(e, ViewSelectedItemActivity.class);
        assertEquals("3", text(view, R.id.etQuantity));
        type(view, R.id.etQuantity, "4");
        click(view, R.id.tvSave);
        assertTrue(view.isFinishing());
        backToEditor();
        // After the change, 4 units at 2.5 give a subtotal of 10.00.
        assertEquals("10.00", text(e, R.id.tvSubtotal));

        ((LinearLayout) e.findViewById(R.id.parentItems)).getChildAt(0).performClick();
        view = next(e, ViewSelectedItemActivity.class);
        click(view, R.id.tvDelete);
        backToEditor();
        assertTrue(items().isEmpty());
        // With no lines left, the total falls to 0.00.
        assertEquals("0.00", text(e, R.id.tvTotal));
    }

    /** Tax is each item's own percentage, the discount a whole percent of the subtotal only. */
    @Test
    public void totalsAddEachItemsTaxAndTakeTheDiscountOffTheSubtotal() {
        AddInvoiceActivity e = openEditor(new Intent(home, AddInvoiceActivity.class));
        addItem("Pen", "2", "50", "10");
        addItem("Ink", "1", "100", "No Tax");
        // Worked numbers: Pen is 2 × 50 = 100 with 10% tax, giving 10.00 of tax, and Ink is 1 ×
        // 100 = 100 untaxed. The subtotal is 200.00, the discount is 15% of 200 = 30.00, and the
        // total is 200 + 10 − 30 = 180.00.
        type(e, R.id.etDiscount, "15");
        assertEquals("200.00", text(e, R.id.tvSubtotal));
        assertEquals("10.00", text(e, R.id.tvTax));
        assertEquals("30.00", text(e, R.id.tvDiscount));
        assertEquals("180.00", text(e, R.id.tvTotal));
        // An empty discount counts as none: 200 + 10 = 210.00.
        type(e, R.id.etDiscount, "");
        assertEquals("210.00", text(e, R.id.tvTotal));
    }

    /** The client and item pickers, closed with back, hold no store listener any more. */
    @Test
    public void closedPickersStopListening() {
        openEditor(new Intent(home, AddInvoiceActivity.class));
        click(editor.get(), R.id.cdPickClient);
        pickerListensUntilClosed(next(editor.get(), AddClientActivity.class), R.id.tvPickClient, ClientsActivity.class);
        click(editor.get(), R.id.rlPickItem);
        pickerListensUntilClosed(next(editor.get(), AddItemActivity.class), R.id.tvPickItem, ItemsActivity.class);
    }

    private <T extends Activity> void pickerListensUntilClosed(Activity from, int pick, Class<T> type) {
        // The count is taken before and after, so the check stays relative to listeners the editor
        // and other screens already hold.
        int listeners = storeListeners();
        click(from, pick);
        ActivityController<T> picker = open(from, type);
        // Opening the list screen adds exactly one listener.
        assertEquals(listeners + 1, storeListeners());
        click(picker.get(), R.id.ivBack);
        // Back only finishes the picker. Robolectric runs lifecycle callbacks only when the
        // controller drives them, so pause, stop and destroy are driven here to let the screen
        // drop its listener.
        picker.pause().stop().destroy();
        assertEquals(listeners, storeListeners());
    }

    /** Catalogue items are picked in ItemsActivity; one already on the invoice is refused; taxes come from the business. */
    @Test
    public void itemPickedFromTheCatalogueOnceWithTheBusinessTax() throws Exception {
        // The business tax list supplies the item screen's tax choices, and choose picks the one
        // labelled "VAT 20%".
        business("listTaxes", Arrays.asList(new Tax("VAT", "20")));
        // This is the only catalogue item, so it is row 0 of the items list.
        user("items").add(new Item("Desk", "Product", "", "80", "20"));
        AddInvoiceActivity e = openEditor(new Intent(home, AddInvoiceActivity.class));
        click(e, R.id.rlPickItem);
        ActivityController<AddItemActivity> adding = open(e, AddItemActivity.class);
        AddItemActivity add = adding.get();
        click(add, R.id.etTax);
        choose("VAT 20%");
        assertEquals("20", text(add, R.id.etTax));
        click(add, R.id.tvPickItem);
        ItemsActivity catalogue = next(add, ItemsActivity.class);
        row(catalogue, R.id.rvItems, 0).performClick();
        assertTrue(catalogue.isFinishing());
        // Resuming the item screen is how it takes the pick from the catalogue.
        adding.pause().resume();
        assertEquals("Desk", text(add, R.id.etName));
        type(add, R.id.etQuantity, "1");
        click(add, R.id.tvSave);
        backToEditor();
        // Desk costs 80 at 20% tax, so one unit adds 80 × 20 / 100 = 16.00 of tax.
        assertEquals("16.00", text(e, R.id.tvTax));

        click(e, R.id.rlPickItem);
        add = next(e, AddItemActivity.class);
        click(add, R.id.tvPickItem);
        catalogue = next(add, ItemsActivity.class);
        // Desk is already on the invoice, so the pick is refused with a toast and the catalogue
        // stays open.
        row(catalogue, R.id.rvItems, 0).performClick();
        assertEquals("Already Added", ShadowToast.getTextOfLatestToast());
        assertFalse(catalogue.isFinishing());
    }

    @Test
    public void invoiceDateMovesTheDueDateWhichStaysWithin30Days() throws Exception {
        // Due days of 5 set the gap from invoice date to due date.
        business("duedays", "5");
        AddInvoiceActivity e = openEditor(new Intent(home, AddInvoiceActivity.class));
        click(e, R.id.rlPickDate);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        // A past date shows that the due date follows the picked invoice date, not today.
        day.add(Calendar.DAY_OF_MONTH, -20);
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        SimpleDateFormat f = new SimpleDateFormat("dd MMMM, yyyy");
        assertEquals(f.format(day.getTime()), text(e, R.id.tvDate));
        day.add(Calendar.DAY_OF_MONTH, 5);
        assertEquals(f.format(day.getTime()), text(e, R.id.tvDue));

        click(e, R.id.rlPickDue);
        DatePickerDialog due = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Parsing the shown date gives the start of that day, and the picker bounds are compared
        // with it to the millisecond.
        long start = f.parse(text(e, R.id.tvDate)).getTime();
        assertEquals(start, due.getDatePicker().getMinDate());
        // 86400000 ms is one day. The L keeps 30 × 86400000 = 2,592,000,000 in long arithmetic,
        // since it exceeds the int maximum of 2,147,483,647.
        assertEquals(start + 30 * 86400000L, due.getDatePicker().getMaxDate());
        // This moves day from invoice date + 5 to invoice date + 15, inside the 30-day window, so
        // the choice is kept.
        day.add(Calendar.DAY_OF_MONTH, 10);
        due.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        due.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(f.format(day.getTime()), text(e, R.id.tvDue));
    }

    @Test
    public void galleryImageIsUploadedDescribedAndAttachedThenEditedOrRemoved() throws Exception {
        AddInvoiceActivity e = openEditor(new Intent(home, AddInvoiceActivity.class));
        click(e, R.id.cdAddAttachment);
        AddAttachmentActivity a = next(e, AddAttachmentActivity.class);
        click(a, R.id.tvDone);
        // Done with no image yet only shows this toast.
        assertEquals("Select Image", ShadowToast.getTextOfLatestToast());
        click(a, R.id.ivAdd);
        Intent gallery = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, gallery.getAction());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 4 by 4 PNG, so the screen reads image bytes it can decode.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri image = Uri.parse("content://gallery.app/images/7");
        // The shadow resolver serves these bytes for the gallery URI that the result carries.
        shadowOf(a.getContentResolver()).registerInputStreamSupplier(image, () -> new ByteArrayInputStream(png.toByteArray()));
        shadowOf(a).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(image));
        // The upload finishes asynchronously, and imageURL stays empty until it does.
        waitFor(() -> !a.getImageURL().isEmpty());
        // The stored file holds the picked bytes exactly.
        assertTrue(Arrays.equals(png.toByteArray(), Files.readAllBytes(new File(Uri.parse(a.getImageURL()).getPath()).toPath())));
        assertNull(a.getProgressDialog());
        click(a, R.id.tvDone);
        // A description is required before Done closes the screen.
        assertNotNull(((EditText) a.findViewById(R.id.etDescription)).getError());
        type(a, R.id.etDescription, "Receipt");
        click(a, R.id.tvDone);
        assertTrue(a.isFinishing());
        backToEditor();
        assertEquals(View.VISIBLE, e.findViewById(R.id.rvAttachments).getVisibility());
        // One attachment makes the list visible with one row.
        assertEquals(1, count(e, R.id.rvAttachments));

        row(e, R.id.rvAttachments, 0).performClick();
        // Clicking the row opens the attachment screen again, filled with that attachment's
        // description.
        AddAttachmentActivity edit = next(e, AddAttachmentActivity.class);
        assertEquals("Receipt", text(edit, R.id.etDescription));
        type(edit, R.id.etDescription, "Bill");
        click(edit, R.id.tvDone);
        // Done writes the new description into the first entry of the static list.
        Attachment changed = AddInvoiceActivity.Companion.getSelectedAttachments().get(0);
        assertEquals("Bill", changed.getAttchmentName());
        click(edit, R.id.ivDelete);
        backToEditor();
        assertTrue(AddInvoiceActivity.Companion.getSelectedAttachments().isEmpty());
        assertEquals(View.GONE, e.findViewById(R.id.rvAttachments).getVisibility());
    }

    @Test
    public void aFailedImageUploadEndsTheLoadingWithTheError() throws Exception {
        AddInvoiceActivity e = openEditor(new Intent(home, AddInvoiceActivity.class));
        click(e, R.id.cdAddAttachment);
        AddAttachmentActivity a = next(e, AddAttachmentActivity.class);
        click(a, R.id.ivAdd);
        Intent gallery = shadowOf(a).getNextStartedActivityForResult().intent;
        // Uploads are set to fail before the result arrives, so the upload started by the picked
        // file fails.
        failUploads();
        // An empty temporary file is enough, since the upload fails anyway.
        shadowOf(a).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(File.createTempFile("receipt", ".png"))));
        assertUploadFailed(a, "attachment");
    }
}
