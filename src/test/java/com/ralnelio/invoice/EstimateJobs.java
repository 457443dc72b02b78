/*
 * Base for the estimate tests, built on AppTest. Before each test it resets AddEstimateActivity's
 * companion selections and edited estimate, the other editors' selected objects and Constants'
 * list of estimate numbers, so nothing one test picked leaks into the next. Helpers write the
 * business document, seed fixed estimates, wait on Firestore tasks, open the Estimates page, start
 * the editor with a client and one item already chosen, and lay out or read estimate lists.
 */
package com.ralnelio.invoice;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.android.material.navigation.NavigationView;
import com.ralnelio.invoice.global.Constants;
import com.ralnelio.invoice.modals.Client;
import com.ralnelio.invoice.modals.Estimate;
import com.ralnelio.invoice.modals.Item;
import com.ralnelio.invoice.ui.AddAttachmentActivity;
import com.ralnelio.invoice.ui.AddClientActivity;
import com.ralnelio.invoice.ui.AddEstimateActivity;
import com.ralnelio.invoice.ui.AddItemActivity;
import com.ralnelio.invoice.ui.HomeActivity;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** What the estimate job tests share: seeding and reading estimates, the editor, popups and lists. */
abstract class EstimateJobs extends AppTest {

    /**
     * The companion fields belong to the class rather than to an activity, so they keep their
     * values from test to test unless reset here; the item and attachment lists get new empty
     * lists, the rest null.
     */
    @Before
    public void clearEditor() {
        AddEstimateActivity.Companion.setSelectedClient(null);
        AddEstimateActivity.Companion.setSelectedItems(new ArrayList<>());
        AddEstimateActivity.Companion.setSelectedItemsCounts(new ArrayList<>());
        AddEstimateActivity.Companion.setSelectedAttachments(new ArrayList<>());
        AddEstimateActivity.Companion.setEditedEstimate(null);
        AddClientActivity.Companion.setSelectedClient(null);
        AddItemActivity.Companion.setSelectedItem(null);
        AddAttachmentActivity.Companion.setSelectedAttachment(null);
        Constants.INSTANCE.setAlEstimatesNumbers(new ArrayList<>());
    }

    /** Writes the business document before Home reads it. */
    protected static void business(String uid, Map<String, Object> fields) {
        // The caller's map is copied and name "Acme Works", currency "USD" and due days "7" are
        // filled only where it gave none, so a test can override any of them. For example,
        // {paypal} alone yields four fields. set replaces the whole document at
        // database/uid/BUSINESS/BUSINESS_DETAILS.
        Map<String, Object> doc = new HashMap<>(fields);
        doc.putIfAbsent("name", "Acme Works");
        doc.putIfAbsent("currency", "USD");
        doc.putIfAbsent("duedays", "7");
        FirebaseFirestore.getInstance().collection(Constants.database).document(uid)
                .collection(Constants.BUSINESS).document(Constants.BUSINESS_DETAILS).set(doc);
        idle();
    }

    protected static CollectionReference estimates() {
        return Constants.INSTANCE.getFirebaseFirestore().collection("estimates");
    }

    protected static Estimate estimate(String number, String client, boolean open) {
        ArrayList<Item> items = new ArrayList<>();
        items.add(new Item("Desk", "Product", "", "50", "10"));
        ArrayList<String> units = new ArrayList<>();
        units.add("2");
        return new Estimate(number, "01 March, 2026", "USD", "100.00", "0", "10.00", "110.00", "n", items, units,
                new Client(client, "5550100", client.toLowerCase() + "@example.com", "1 Road"), "t", open, new ArrayList<>());
    }

    /**
     * Waits until the add task completes; isComplete is also true for a failed task, so this does
     * not prove the write succeeded.
     */
    protected static void seed(String number, String client, boolean open) {
        Task<?> t = estimates().add(estimate(number, client, open));
        waitFor(t::isComplete);
    }

    /**
     * Waits for the query to complete, then getResult hands back the snapshot, throwing if the
     * query failed; documents come back in the snapshot's order.
     */
    protected static List<DocumentSnapshot> stored(Query query) {
        Task<QuerySnapshot> t = query.get();
        waitFor(t::isComplete);
        List<DocumentSnapshot> docs = new ArrayList<>();
        for (DocumentSnapshot d : t.getResult()) {
            docs.add(d);
        }
        return docs;
    }

    /** The drawer's Estimates item, as the user taps it. */
    protected static void showEstimates(HomeActivity home) {
        NavigationView nav = home.findViewById(R.id.left_navigation_menu);
        nav.getMenu().performIdentifierAction(R.id.item_estimates, 0);
        idle();
    }

    /** The editor as the FAB starts it, with a client and one item handed back as the pickers do. */
    protected static ActivityController<AddEstimateActivity> filledEditor(HomeActivity home, String email) {
        AddEstimateActivity.Companion.setSelectedClient(new Client("Dana", "5550100", email, "1 Road"));
        AddEstimateActivity.Companion.getSelectedItems().add(new Item("Desk", "Product", "", "50", "10"));
        AddEstimateActivity.Companion.getSelectedItemsCounts().add("2");
        ActivityController<AddEstimateActivity> c =
                Robolectric.buildActivity(AddEstimateActivity.class, new Intent(home, AddEstimateActivity.class)).setup();
        idle();
        return c;
    }

    /** Back on a screen after another one closed over it. */
    protected static void returnTo(ActivityController<?> c) {
        // Runs the pause and resume callbacks a screen gets when one started over it closes, then
        // lets pending work run.
        c.pause().resume();
        idle();
    }

    /** Lays a list out as the screen would and taps its row. */
    protected static void tapRow(RecyclerView rv, int position) {
        // Exact measure specs and a 1080 by 1920 layout make the row views exist;
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so
        // tapping a row past the screen throws.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        rv.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    /** The estimate numbers a page's list shows, top to bottom. */
    protected static List<String> numbers(RecyclerView rv) {
        // Reads the adapter's backing list rather than the views, so it includes rows not laid
        // out, in adapter order.
        List<String> out = new ArrayList<>();
        List<Estimate> list = ((com.ralnelio.invoice.adapter.EstimatesListAdapter) rv.getAdapter()).getList_estimates();
        for (Estimate e : list) {
            out.add(e.getEstimate_number());
        }
        return out;
    }
}
