/*
 * Drives the estimate screens through Robolectric, using the sign-up, seeding and store helpers
 * inherited from EstimateJobs. Each test signs a user up and opens Home. It then either seeds
 * estimate documents or builds an AddEstimateActivity, and checks what the lists, editor fields,
 * toasts and stored documents show. The editor's chosen client, items and item counts are held in
 * static companion state on AddEstimateActivity, so several tests fill that state directly before
 * saving rather than going through the picker screens. Stored results are read back with
 * stored(estimates()) and mapped onto the Estimate model.
 */
package com.ralnelio.invoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.firestore.DocumentSnapshot;
import com.ralnelio.invoice.global.Constants;
import com.ralnelio.invoice.global.MySharedPreferences;
import com.ralnelio.invoice.modals.Estimate;
import com.ralnelio.invoice.ui.AddAttachmentActivity;
import com.ralnelio.invoice.ui.AddClientActivity;
import com.ralnelio.invoice.ui.AddEstimateActivity;
import com.ralnelio.invoice.ui.AddItemActivity;
import com.ralnelio.invoice.ui.HomeActivity;
import com.ralnelio.invoice.ui.PurchaseSubscriptionActivity;
import com.ralnelio.invoice.ui.ViewSelectedEstimateItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Estimate jobs: browse, create, the editor's parts, save and edit, close and delete, the date. */
public class EstimateTest extends EstimateJobs {

    @Test
    public void browseListsPagesNewestFirstAndSearchesByClient() {
        signUp("Ann");
        HomeActivity home = openHome();
        showEstimates(home);
        // With no estimates yet, each of the three pages shows its empty placeholder.
        for (int id : new int[]{R.id.llNoAll, R.id.llNoPending, R.id.llNoPaid}) {
            assertEquals(View.VISIBLE, home.findViewById(id).getVisibility());
        }
        // The third argument decides the page: the two seeded with true land in the pending list
        // and the one seeded with false lands in paid, as the assertions below show.
        seed("0001", "Ann", true);
        seed("0003", "Bob", false);
        seed("0002", "Cyd", true);
        RecyclerView all = home.findViewById(R.id.rvAll);
        RecyclerView pending = home.findViewById(R.id.rvPending);
        RecyclerView paid = home.findViewById(R.id.rvPaid);
        // The estimates are seeded as 0001, 0003, 0002 but listed as 0003, 0002, 0001, so the
        // lists sort by estimate number, highest first, rather than by insertion order.
        assertEquals(Arrays.asList("0003", "0002", "0001"), numbers(all));
        assertEquals(Arrays.asList("0002", "0001"), numbers(pending));
        assertEquals(Collections.singletonList("0003"), numbers(paid));
        // Only the paid placeholder is checked after seeding, since paid is the page whose
        // contents are asserted as one row.
        assertEquals(View.GONE, home.findViewById(R.id.llNoPaid).getVisibility());

        ViewPager pager = home.findViewById(R.id.vpInvoice);
        // The paid tab maps to pager page 2, with all at 0 and pending at 1.
        click(home, R.id.tvPaid);
        assertEquals(2, pager.getCurrentItem());
        pager.setCurrentItem(1);
        idle();
        // Moving the pager to page 1 makes the pending tab's text larger than the paid tab's, so
        // the selected tab is judged by text size.
        assertTrue(((TextView) home.findViewById(R.id.tvPending)).getTextSize()
                > ((TextView) home.findViewById(R.id.tvPaid)).getTextSize());

        ((EditText) home.findViewById(R.id.etSearch)).setText("bO");
        // The query "bO" matches Bob regardless of case. Pending is empty because Bob's estimate
        // is the closed one.
        assertEquals(Collections.singletonList("0003"), numbers(all));
        assertEquals(Collections.emptyList(), numbers(pending));
        ((EditText) home.findViewById(R.id.etSearch)).setText(" ");
        // A query of a single space brings back all three rows, so blank input acts as no filter.
        assertEquals(3, numbers(all).size());
    }

    /** Estimates left for Invoices and opened again: one store listener and one watcher per page, and search still filters. */
    @Test
    public void reopenedEstimatesListenAndSearchOnce() {
        signUp("Ann");
        HomeActivity home = openHome();
        showEstimates(home);
        // Counted after the first showing, so the later equality proves that returning to
        // Estimates adds no further store listener.
        int listeners = storeListeners();
        seed("0001", "Ann", true);
        drawer(home, R.id.item_invoices);
        showEstimates(home);
        seed("0002", "Bob", false);
        assertEquals(listeners, storeListeners());
        // Three watchers, one per page list, means reopening did not stack another set on the
        // search field.
        assertEquals(3, searchWatchers(home));
        // Search still filters after the return, and it covers an estimate seeded while Invoices
        // was showing.
        type(home, R.id.etSearch, "bo");
        assertEquals(Collections.singletonList("0002"), numbers(home.findViewById(R.id.rvAll)));
    }

    @Test
    public void createNumbersDatesAndPrefillsAndAFreeUserGetsOneADay() {
        String uid = signUp("Ann").getUid();
        Map<String, Object> b = new HashMap<>();
        b.put("notes", "Valid 30 days");
        b.put("terms", "Half up front");
        // The business notes and terms become the defaults that prefill a new estimate's fields.
        business(uid, b);
        HomeActivity home = openHome();
        // The next number is the highest seeded number plus one, kept four digits wide: of 0003,
        // 0012 and 0005 the highest is 0012, which gives 0013 whatever the seeding order.
        seed("0003", "Ann", true);
        seed("0012", "Bob", false);
        seed("0005", "Cyd", true);
        showEstimates(home);

        click(home, R.id.fab);
        AddEstimateActivity editor = next(home, AddEstimateActivity.class);
        assertEquals("Estimate 0013", text(editor, R.id.tvEstimate));
        // The date field starts at today in the dd MMMM, yyyy pattern.
        assertEquals(new SimpleDateFormat("dd MMMM, yyyy").format(new Date()), text(editor, R.id.tvDate));
        assertEquals("Valid 30 days", text(editor, R.id.etNotes));
        assertEquals("Half up front", text(editor, R.id.etTerms));
        // A new estimate cannot be closed or deleted yet, so the close card is hidden and delete
        // is disabled.
        assertEquals(View.GONE, editor.findViewById(R.id.cdMarkClosed).getVisibility());
        assertFalse(editor.findViewById(R.id.tvDelete).isEnabled());

        // Fills the static editor state directly: one client, one product and a count of "1" at
        // the same index as that product.
        AddEstimateActivity.Companion.setSelectedClient(estimate("1", "Dana", true).getClient());
        AddEstimateActivity.Companion.getSelectedItems().add(estimate("1", "Dana", true).getListProductIds().get(0));
        AddEstimateActivity.Companion.getSelectedItemsCounts().add("1");
        click(editor, R.id.tvSave);
        assertTrue(editor.isFinishing());
        // Saving as a free user stores "true" under today's date in dd-MM-yyyy followed by
        // "estimate". That is the daily marker the next click runs into.
        String today = new SimpleDateFormat("dd-MM-yyyy").format(new Date()) + "estimate";
        assertEquals("true", MySharedPreferences.INSTANCE.getData(home, today));

        click(home, R.id.fab);
        // With the marker set, the add button shows this toast and opens the subscription screen
        // instead of the editor.
        assertEquals("Subsription required", ShadowToast.getTextOfLatestToast());
        assertEquals(PurchaseSubscriptionActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // Once the premium flag is set, the daily marker no longer blocks a new estimate.
        Constants.INSTANCE.setIS_PREMIUM_MEMBER(true);
        click(home, R.id.fab);
        assertEquals(AddEstimateActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void editorTakesClientItemsAttachmentDiscountAndNotes() throws Exception {
        signUp("Ann");
        HomeActivity home = openHome();
        // Storage permission is granted before the attachment step picks a gallery image.
        grantStorage();
        // Built with setup() so the test keeps the controller and can bring the editor back after
        // each child screen.
        ActivityController<AddEstimateActivity> c =
                Robolectric.buildActivity(AddEstimateActivity.class, new Intent(home, AddEstimateActivity.class)).setup();
        AddEstimateActivity editor = c.get();

        click(editor, R.id.cdPickClient);
        AddClientActivity client = next(editor, AddClientActivity.class);
        ((EditText) client.findViewById(R.id.etBillingName)).setText("Dana");
        ((EditText) client.findViewById(R.id.etMobile)).setText("5550100");
        ((EditText) client.findViewById(R.id.etAddress)).setText("1 Road");
        click(client, R.id.tvSave);
        assertTrue(client.isFinishing());
        // Back in the editor, the client saved on the child screen appears by its name.
        returnTo(c);
        assertEquals("Dana", text(editor, R.id.tvClient));

        click(editor, R.id.rlPickItem);
        AddItemActivity item = next(editor, AddItemActivity.class);
        ((EditText) item.findViewById(R.id.etName)).setText("Desk");
        ((EditText) item.findViewById(R.id.etDescription)).setText("Product");
        ((EditText) item.findViewById(R.id.etQuantity)).setText("2");
        ((EditText) item.findViewById(R.id.etCost)).setText("50");
        ((EditText) item.findViewById(R.id.etTax)).setText("10");
        click(item, R.id.tvSave);
        assertTrue(item.isFinishing());
        returnTo(c);
        // Quantity 2 at cost 50 gives a subtotal of 100.00. Tax 10 shows as 10.00, and the total
        // of 110.00 is their sum.
        assertEquals("100.00", text(editor, R.id.tvSubtotal));
        assertEquals("10.00", text(editor, R.id.tvTax));
        assertEquals("110.00", text(editor, R.id.tvTotal));

        ((ViewGroup) editor.findViewById(R.id.parentItems)).getChildAt(0).performClick();
        ViewSelectedEstimateItem row = next(editor, ViewSelectedEstimateItem.class);
        assertEquals("2", text(row, R.id.etQuantity));
        ((EditText) row.findViewById(R.id.etQuantity)).setText("3");
        click(row, R.id.tvSave);
        returnTo(c);
        // Raising the quantity to 3 on the row screen makes the subtotal 3 × 50 = 150.00.
        assertEquals("150.00", text(editor, R.id.tvSubtotal));
        ((EditText) editor.findViewById(R.id.etDiscount)).setText("10");
        // A discount of 10 on a 150.00 subtotal shows 15.00, which is ten percent of the subtotal.
        assertEquals("15.00", text(editor, R.id.tvDiscount));
        // The total stays 150.00: the subtotal of 150 plus tax minus the 15.00 discount, which
        // only balances if the tax also comes to 15.00 at this quantity.
        assertEquals("150.00", text(editor, R.id.tvTotal));

        click(editor, R.id.cdAddAttachment);
        AddAttachmentActivity attach = next(editor, AddAttachmentActivity.class);
        click(attach, R.id.ivAdd);
        // The content resolver is primed with three bytes for this URI so the activity can read
        // the picked image.
        Uri image = Uri.parse("content://com.android.providers.media.documents/document/image%3A7");
        shadowOf(attach.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(new byte[]{1, 2, 3}));
        Intent gallery = shadowOf(attach).getNextStartedActivityForResult().intent;
        // Answers the gallery request that the add button started, handing back the primed URI.
        shadowOf(attach).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(image));
        // The image is read asynchronously, so the test polls until the screen holds a URL.
        waitFor(() -> !attach.getImageURL().isEmpty());
        ((EditText) attach.findViewById(R.id.etDescription)).setText("Plan");
        click(attach, R.id.tvDone);
        returnTo(c);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.rvAttachments).getVisibility());

        ((EditText) editor.findViewById(R.id.etNotes)).setText("Thanks");
        click(editor, R.id.tvSave);
        waitFor(editor::isFinishing);
        // Only one estimate exists, so the first stored document is the one just saved.
        Estimate saved = stored(estimates()).get(0).toObject(Estimate.class);
        assertEquals("Dana", saved.getClient().getName());
        assertEquals("Desk", saved.getListProductIds().get(0).getName());
        assertEquals(Collections.singletonList("3"), saved.getListUnits());
        assertEquals("10", saved.getDiscount());
        assertEquals("150.00", saved.getTotal());
        assertEquals("Thanks", saved.getNotes());
        assertEquals("Plan", saved.getAttachments().get(0).getAttchmentName());
        // The saved attachment path points to a local file: URI, not the content: URI that was
        // picked.
        assertTrue(saved.getAttachments().get(0).getAttachmentPath().startsWith("file:"));
        assertTrue(saved.isOpen());
    }

    @Test
    public void editFromTheListReplacesTheEstimate() {
        signUp("Ann");
        HomeActivity home = openHome();
        seed("0007", "Bob", true);
        // The document id is kept to prove that editing updates this document rather than adding a
        // new one.
        String id = stored(estimates()).get(0).getId();
        showEstimates(home);
        // Tapping a row opens the editor loaded with that estimate's number and client.
        tapRow(home.findViewById(R.id.rvAll), 0);
        AddEstimateActivity editor = next(home, AddEstimateActivity.class);
        assertEquals("Estimate 0007", text(editor, R.id.tvEstimate));
        assertEquals("Bob", text(editor, R.id.tvClient));
        // Unlike a new estimate, an existing one offers Mark closed.
        assertEquals(View.VISIBLE, editor.findViewById(R.id.cdMarkClosed).getVisibility());
        ((EditText) editor.findViewById(R.id.etNotes)).setText("Changed");
        click(editor, R.id.tvSave);
        assertTrue(editor.isFinishing());
        List<DocumentSnapshot> docs = stored(estimates());
        // There is still one document with the same id; its notes have changed and it is still
        // open.
        assertEquals(1, docs.size());
        assertEquals(id, docs.get(0).getId());
        assertEquals("Changed", docs.get(0).toObject(Estimate.class).getNotes());
        assertTrue(docs.get(0).toObject(Estimate.class).isOpen());
    }

    @Test
    public void saveNeedsClientAndItemButBackSavesWhatIsChosen() {
        signUp("Ann");
        HomeActivity home = openHome();
        ActivityController<AddEstimateActivity> c =
                Robolectric.buildActivity(AddEstimateActivity.class, new Intent(home, AddEstimateActivity.class)).setup();
        // Save checks the client before the items, so with neither chosen the client toast comes
        // first.
        click(c.get(), R.id.tvSave);
        assertEquals("Select Client", ShadowToast.getTextOfLatestToast());
        AddEstimateActivity.Companion.setSelectedClient(estimate("1", "Dana", true).getClient());
        click(c.get(), R.id.tvSave);
        assertEquals("Select Atleat 1 Item", ShadowToast.getTextOfLatestToast());
        // Send applies the same item check, and neither refusal writes anything.
        click(c.get(), R.id.tvSend);
        assertEquals("Select Atleat 1 Item", ShadowToast.getTextOfLatestToast());
        assertEquals(0, stored(estimates()).size());

        // Unlike Save, Back stores the estimate with only a client and no items. It does so
        // asynchronously, hence the wait.
        c.get().onBackPressed();
        waitFor(c.get()::isFinishing);
        List<DocumentSnapshot> docs = stored(estimates());
        assertEquals(1, docs.size());
        assertEquals("Dana", docs.get(0).toObject(Estimate.class).getClient().getName());
    }

    @Test
    public void closeMovesToPaidAndDeleteRemovesAfterConfirming() {
        signUp("Ann");
        HomeActivity home = openHome();
        seed("0001", "Ann", true);
        seed("0002", "Bob", true);
        showEstimates(home);
        RecyclerView all = home.findViewById(R.id.rvAll);

        // Row 1 of the list, sorted highest number first, is 0001.
        tapRow(all, 1);
        AddEstimateActivity editor = next(home, AddEstimateActivity.class);
        // Mark closed finishes the editor and moves 0001 from pending to paid.
        click(editor, R.id.cdMarkClosed);
        assertTrue(editor.isFinishing());
        assertEquals(Collections.singletonList("0001"), numbers(home.findViewById(R.id.rvPaid)));
        assertEquals(Collections.singletonList("0002"), numbers(home.findViewById(R.id.rvPending)));

        // Row 0 is 0002, which is still open.
        tapRow(all, 0);
        editor = next(home, AddEstimateActivity.class);
        click(editor, R.id.tvDelete);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Cancelling the confirm dialog keeps both documents.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(2, stored(estimates()).size());
        click(editor, R.id.tvDelete);
        // Confirming deletes 0002 and closes the editor, leaving only 0001.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(editor.isFinishing());
        List<DocumentSnapshot> left = stored(estimates());
        assertEquals(1, left.size());
        assertEquals("0001", left.get(0).toObject(Estimate.class).getEstimate_number());
    }

    @Test
    public void datePickedWithDueDaysSetIsStored() {
        signUp("Ann");
        HomeActivity home = openHome();
        // The sample business a new user gets has its due days set to "7".
        assertEquals("7", Constants.INSTANCE.getBusiness().getDuedays());
        AddEstimateActivity editor =
                Robolectric.buildActivity(AddEstimateActivity.class, new Intent(home, AddEstimateActivity.class)).setup().get();
        click(editor, R.id.rlPickDate);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Date picker months count from zero, so month 0 shows as January, and the field pads the
        // day to two digits.
        picker.updateDate(2026, 0, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("05 January, 2026", text(editor, R.id.tvDate));

        AddEstimateActivity.Companion.setSelectedClient(estimate("1", "Dana", true).getClient());
        AddEstimateActivity.Companion.getSelectedItems().add(estimate("1", "Dana", true).getListProductIds().get(0));
        AddEstimateActivity.Companion.getSelectedItemsCounts().add("1");
        // The saved estimate stores the picked date, not today.
        click(editor, R.id.tvSave);
        waitFor(editor::isFinishing);
        assertEquals("05 January, 2026", stored(estimates()).get(0).toObject(Estimate.class).getEstimate_date());
    }
}
