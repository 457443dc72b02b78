/*
 * Gives every invoice test the same start: a user signed up as "Bob Shop", the home screen open,
 * and the editor's static selection emptied. openEditor keeps the editor's controller in editor,
 * and addClient, addItem and backToEditor all act on it, so openEditor must run first. The other
 * helpers reach the user's Firestore collections by uid and lay out recycler lists so their rows
 * can be clicked.
 */
package com.ralnelio.invoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.ralnelio.invoice.global.Constants;
import com.ralnelio.invoice.modals.Client;
import com.ralnelio.invoice.modals.Invoice;
import com.ralnelio.invoice.modals.Item;
import com.ralnelio.invoice.ui.AddClientActivity;
import com.ralnelio.invoice.ui.AddInvoiceActivity;
import com.ralnelio.invoice.ui.AddItemActivity;
import com.ralnelio.invoice.ui.HomeActivity;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** What the invoice job tests share: a signed-in user with a home screen, the editor and its pickers. */
public abstract class InvoiceBase extends AppTest {

    /**
     * Computed once when the class loads, in the default locale and in the pattern the editor's
     * date views show.
     */
    protected static final String TODAY = new SimpleDateFormat("dd MMMM, yyyy").format(new Date());

    protected String uid;
    protected HomeActivity home;
    protected ActivityController<AddInvoiceActivity> editor;

    @Before
    public void signedInAtHome() {
        // The selection lives in AddInvoiceActivity's companion, so it outlives each activity and
        // each test. Without this reset, a client, items, counts or attachments from an earlier
        // test would appear in the next editor.
        AddInvoiceActivity.Companion.setSelectedClient(null);
        AddInvoiceActivity.Companion.getSelectedItems().clear();
        AddInvoiceActivity.Companion.getSelectedItemsCounts().clear();
        AddInvoiceActivity.Companion.getSelectedAttachments().clear();
        // Granted up front so code that checks storage permissions finds them already given.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        uid = signUp("Bob Shop").getUid();
        home = openHome();
        // Drops whatever home started while opening, so later open or next calls see only screens
        // the test started.
        shadowOf(home).clearNextStartedActivities();
    }

    protected CollectionReference user(String collection) {
        // The path is users/{uid}/{collection}, so uid must already be set by signedInAtHome.
        return FirebaseFirestore.getInstance().collection("users").document(uid).collection(collection);
    }

    protected List<DocumentSnapshot> stored(CollectionReference c) {
        // getResult is read without waiting, so the query task must already be complete. A Task
        // that is not complete throws here.
        QuerySnapshot q = c.get().getResult();
        List<DocumentSnapshot> docs = new ArrayList<>();
        q.forEach(docs::add);
        return docs;
    }

    /** Changes the business profile as Settings would, and waits for the app to see it. */
    protected void business(Object... keysAndValues) {
        Map<String, Object> m = new HashMap<>();
        // Arguments come as key, value pairs, so business("duedays", "5") puts one entry. An odd
        // count fails on the missing value, and a key that is not a String fails the cast.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        // update writes only the given fields and leaves the rest of the profile as it was.
        user(Constants.BUSINESS).document(Constants.BUSINESS_DETAILS).update(m);
        idle();
    }

    protected static Invoice invoice(String number, String client, boolean paid, String date) {
        // The given date fills both date positions and every amount is fixed, so invoices built
        // here differ only in number, client name and paid flag.
        return new Invoice(number, date, date, "USD", "10.00", "0", "0.00", "10.00", "", new ArrayList<>(
                Arrays.asList(new Item("Pen", "Product", "", "10", "0"))), new ArrayList<>(Arrays.asList("1")),
                paid, new Client(client, "5550123", "", "Road"), false, false, false, "", new ArrayList<>());
    }

    protected AddInvoiceActivity openEditor(Intent intent) {
        editor = Robolectric.buildActivity(AddInvoiceActivity.class, intent).setup();
        idle();
        return editor.get();
    }

    /** The next activity that this one started, shown, with its controller for pausing and resuming it. */
    protected <T extends Activity> ActivityController<T> open(Activity from, Class<T> type) {
        // getNextStartedActivity takes the intent off the queue, so each started screen can be
        // opened once. The assert fails if a different screen was started.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        idle();
        return c;
    }

    /** The editor comes back to the front after a picker screen closed. */
    protected void backToEditor() {
        editor.pause().resume();
        idle();
    }

    /** A client typed in AddClientActivity, opened from the editor's cdPickClient. */
    protected AddClientActivity addClient(String name, String email, boolean save) {
        click(editor.get(), R.id.cdPickClient);
        AddClientActivity c = next(editor.get(), AddClientActivity.class);
        type(c, R.id.etBillingName, name);
        type(c, R.id.etMobile, "5550123");
        type(c, R.id.etEmail, email);
        type(c, R.id.etAddress, "1 Main Street");
        ((android.widget.CheckBox) c.findViewById(R.id.cbSave)).setChecked(save);
        click(c, R.id.tvSave);
        // Closing is not asserted here; callers check isFinishing themselves.
        backToEditor();
        return c;
    }

    /** An item typed in AddItemActivity, opened from the editor's rlPickItem. */
    protected AddItemActivity addItem(String name, String quantity, String cost, String tax) {
        click(editor.get(), R.id.rlPickItem);
        AddItemActivity a = next(editor.get(), AddItemActivity.class);
        type(a, R.id.etName, name);
        type(a, R.id.etDescription, "Product");
        type(a, R.id.etQuantity, quantity);
        type(a, R.id.etCost, cost);
        type(a, R.id.etTax, tax);
        click(a, R.id.tvSave);
        // Input the item screen refuses leaves it open, and the test fails here before the editor
        // resumes.
        assertTrue(a.isFinishing());
        backToEditor();
        return a;
    }

    /** Row i of a list, laid out as the screen would show it. */
    protected static View row(Activity a, int id, int i) {
        RecyclerView rv = a.findViewById(id);
        return row(rv, i);
    }

    protected static View row(RecyclerView rv, int i) {
        // Measuring and laying out at a fixed 1080 by 4000 pixels is what makes the RecyclerView
        // bind view holders in a test.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        // This is null for a position that was not laid out, so row i must fit within the 4000
        // pixel height.
        return rv.findViewHolderForAdapterPosition(i).itemView;
    }

    protected static int count(Activity a, int id) {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) a.findViewById(id)).getAdapter();
        // A list with no adapter yet counts as empty instead of throwing.
        return adapter == null ? 0 : adapter.getItemCount();
    }
}
