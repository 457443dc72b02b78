/*
 * Robolectric tests of the Clients page of HomeActivity and the add and update client screens
 * against the Constants.CLIENTS collection, checking the rows shown, field errors, dialogs, toasts
 * and stored documents. Every test starts from openClients, which signs up as "Cli" and opens the
 * page from the drawer. list measures and lays out the rvAll RecyclerView so rows can be read or
 * tapped. stored and error turn store documents and field errors into plain values for the
 * asserts. The nested Contacts provider, once registered under ContactsContract.AUTHORITY, answers
 * the lookup that follows a contact pick with one fixed name and number.
 */
package com.ralnelio.invoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.ralnelio.invoice.global.Constants;
import com.ralnelio.invoice.modals.Client;
import com.ralnelio.invoice.ui.AddClientActivity;
import com.ralnelio.invoice.ui.HomeActivity;
import com.ralnelio.invoice.ui.UpdateClientActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The client list: browse and search, add, edit and delete clients. */
public class ClientTest extends AppTest {

    /** The phone's contacts app as the picker reads it: one phone row. */
    public static class Contacts extends ContentProvider {
        /**
         * Returning true reports the provider as started, so Robolectric can create it under the
         * contacts authority.
         */
        @Override public boolean onCreate() { return true; }
        /**
         * Every query, whatever its uri, projection or selection, gets a new cursor with one row
         * under the display name and phone number column names; addClientFromContacts expects
         * exactly these two values in the billing name and mobile fields.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor row = new MatrixCursor(new String[]{ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER});
            row.addRow(new Object[]{"Dana Scully", "+1 555 0142"});
            return row;
        }
        /**
         * The write side does nothing: getType and insert return null, and delete and update
         * report 0 rows changed.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Signs up, opens Home and fires the Clients entry of the left drawer's menu; idle lets the
     * page settle before its views are read.
     */
    private HomeActivity openClients() {
        signUp("Cli");
        HomeActivity home = openHome();
        ((NavigationView) home.findViewById(R.id.left_navigation_menu)).getMenu().performIdentifierAction(R.id.item_clients, 0);
        idle();
        return home;
    }

    private static CollectionReference clients() {
        return Constants.INSTANCE.getFirebaseFirestore().collection(Constants.CLIENTS);
    }

    /**
     * Reads the whole collection and maps each document to a Client with toObject; like the item
     * version, it reads the snapshot only after idle, so it relies on the get having completed by
     * then.
     */
    private static List<Client> stored() {
        QuerySnapshot[] result = new QuerySnapshot[1];
        clients().get().addOnSuccessListener(s -> result[0] = s);
        idle();
        List<Client> list = new ArrayList<>();
        for (DocumentSnapshot d : result[0]) {
            list.add(d.toObject(Client.class));
        }
        return list;
    }

    /**
     * Measuring and a fixed 1000 by 2000 layout make the list create its row views, so
     * getChildCount and getChildAt see real rows.
     */
    private static RecyclerView list(HomeActivity home) {
        RecyclerView rv = home.findViewById(R.id.rvAll);
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
        return rv;
    }

    private static List<String> rows(HomeActivity home, int view) {
        RecyclerView rv = list(home);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            texts.add(((TextView) rv.getChildAt(i).findViewById(view)).getText().toString());
        }
        return texts;
    }

    /**
     * Returns null when the field has no error, so assertNull can show an error was cleared;
     * otherwise the error text as a String.
     */
    private static String error(Activity a, int field) {
        CharSequence error = ((EditText) a.findViewById(field)).getError();
        return error == null ? null : error.toString();
    }

    /**
     * The empty store shows llNoAll. Three clients added as Joanna, Ann, Bob list sorted as Ann,
     * Bob, Joanna with their first letters, and Bob's empty email shows as "".
     */
    @Test
    public void browseAndSearchClients() {
        HomeActivity home = openClients();
        assertEquals(View.VISIBLE, home.findViewById(R.id.llNoAll).getVisibility());
        assertEquals("Search Client Name", ((EditText) home.findViewById(R.id.etSearch)).getHint().toString());

        clients().add(new Client("Joanna", "5550101", "jo@example.com", "1 Main St"));
        clients().add(new Client("Ann", "5550102", "ann@example.com", "2 Main St"));
        clients().add(new Client("Bob", "5550103", "", "3 Main St"));
        idle();
        assertEquals(View.GONE, home.findViewById(R.id.llNoAll).getVisibility());
        assertEquals(Arrays.asList("Ann", "Bob", "Joanna"), rows(home, R.id.tvClientName));
        assertEquals(Arrays.asList("A", "B", "J"), rows(home, R.id.tvClientAlphabet));
        assertEquals(Arrays.asList("ann@example.com", "", "jo@example.com"), rows(home, R.id.tvEmail));

        // "AN" keeps Ann and Joanna, so the match ignores case and may fall inside the name
        // ("Joanna"); an empty query brings all 3 back.
        type(home, R.id.etSearch, "AN");
        assertEquals(Arrays.asList("Ann", "Joanna"), rows(home, R.id.tvClientName));
        type(home, R.id.etSearch, "");
        assertEquals(3, rows(home, R.id.tvClientName).size());
    }

    /** Clients left for Items and opened again: one store listener and one search watcher, and search still filters. */
    @Test
    public void reopenedClientsListenAndSearchOnce() {
        HomeActivity home = openClients();
        // Taken with the page open, so the equality after going to Items and back shows the round
        // trip left the count of store listeners unchanged.
        int listeners = storeListeners();
        clients().add(new Client("Ann", "5550102", "ann@example.com", "2 Main St"));
        idle();
        drawer(home, R.id.item_items);
        drawer(home, R.id.item_clients);
        clients().add(new Client("Bob", "5550103", "", "3 Main St"));
        idle();
        assertEquals(listeners, storeListeners());
        assertEquals(1, searchWatchers(home));
        // "bo" must find Bob, added after reopening, so the reopened page both received the new
        // document and filters it.
        type(home, R.id.etSearch, "bo");
        assertEquals(Arrays.asList("Bob"), rows(home, R.id.tvClientName));
    }

    @Test
    public void addClientFromContacts() {
        // Registers Contacts under the contacts authority before any screen opens, so the lookup
        // after the pick reads the fixed row.
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
        HomeActivity home = openClients();
        home.findViewById(R.id.fab).performClick();
        AddClientActivity add = next(home, AddClientActivity.class);
        // Opened from the FAB, the editor hides the save checkbox and the pick client link.
        assertEquals(View.GONE, add.findViewById(R.id.cbSave).getVisibility());
        assertEquals(View.GONE, add.findViewById(R.id.tvPickClient).getVisibility());

        // The pick contact link starts ACTION_PICK on the phone content URI for a result.
        add.findViewById(R.id.tvPickContact).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(add).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, pick.intent.getData());
        // Answering with a phone row URI ending in "7" fills the billing name and mobile with the
        // provider's "Dana Scully" and "+1 555 0142".
        shadowOf(add).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "7")));
        assertEquals("Dana Scully", ((EditText) add.findViewById(R.id.etBillingName)).getText().toString());
        assertEquals("+1 555 0142", ((EditText) add.findViewById(R.id.etMobile)).getText().toString());

        type(add, R.id.etEmail, "dana@example.com");
        type(add, R.id.etAddress, "4 Elm St");
        // Saving toasts "Client Added", finishes the editor and stores all four fields as shown.
        add.findViewById(R.id.tvSave).performClick();
        idle();
        assertEquals("Client Added", ShadowToast.getTextOfLatestToast());
        assertTrue(add.isFinishing());
        Client client = stored().get(0);
        assertEquals(Arrays.asList("Dana Scully", "+1 555 0142", "dana@example.com", "4 Elm St"),
                Arrays.asList(client.getName(), client.getNumber(), client.getEmail(), client.getAddress()));
    }

    /**
     * Save checks in this order: name, then number present, then number format ("call me" gives
     * invalid_number, "555-0199" passes), then email format only when one is given ("fox@" fails,
     * "" passes), then address. Each click reports the first failing field, and nothing is stored
     * while any fails.
     */
    @Test
    public void addClientChecksItsFieldsAndAsksBeforeLeaving() {
        HomeActivity home = openClients();
        home.findViewById(R.id.fab).performClick();
        AddClientActivity add = next(home, AddClientActivity.class);

        add.findViewById(R.id.tvSave).performClick();
        assertEquals("Name required", error(add, R.id.etBillingName));
        type(add, R.id.etBillingName, "Fox");
        add.findViewById(R.id.tvSave).performClick();
        assertNull(error(add, R.id.etBillingName));
        assertEquals("Number required", error(add, R.id.etMobile));
        type(add, R.id.etMobile, "call me");
        add.findViewById(R.id.tvSave).performClick();
        assertEquals(add.getString(R.string.invalid_number), error(add, R.id.etMobile));
        type(add, R.id.etMobile, "555-0199");
        type(add, R.id.etEmail, "fox@");
        add.findViewById(R.id.tvSave).performClick();
        assertEquals(add.getString(R.string.invalid_email), error(add, R.id.etEmail));
        type(add, R.id.etEmail, "");
        add.findViewById(R.id.tvSave).performClick();
        assertEquals("Address required", error(add, R.id.etAddress));
        idle();
        assertEquals(0, stored().size());

        // The back arrow shows a discard dialog; its negative button keeps the editor open.
        add.findViewById(R.id.ivBack).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Any changes made here will get discarded !!", ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(add.isFinishing());
        // The system back through the dispatcher shows the same dialog, and its positive button
        // finishes the editor without storing anything.
        add.getOnBackPressedDispatcher().onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(add.isFinishing());
        assertEquals(0, stored().size());
    }

    @Test
    public void editThenDeleteAClient() {
        HomeActivity home = openClients();
        clients().add(new Client("Walter", "5550111", "walter@example.com", "5 Oak St"));
        idle();
        // Tapping the first row opens UpdateClientActivity filled from the stored client, email
        // included.
        list(home).getChildAt(0).performClick();
        UpdateClientActivity update = next(home, UpdateClientActivity.class);
        assertEquals("walter@example.com", ((EditText) update.findViewById(R.id.etEmail)).getText().toString());

        // A mobile that is not a number blocks the save with invalid_number.
        type(update, R.id.etMobile, "not a number");
        update.findViewById(R.id.tvSave).performClick();
        assertEquals(update.getString(R.string.invalid_number), error(update, R.id.etMobile));
        // With a valid number and new address the update toasts "Success" and rewrites those two
        // fields while the name stays "Walter".
        type(update, R.id.etMobile, "5550112");
        type(update, R.id.etAddress, "6 Oak St");
        update.findViewById(R.id.tvSave).performClick();
        idle();
        assertEquals("Success", ShadowToast.getTextOfLatestToast());
        Client client = stored().get(0);
        assertEquals(Arrays.asList("Walter", "5550112", "6 Oak St"), Arrays.asList(client.getName(), client.getNumber(), client.getAddress()));

        // Delete asks first: the negative button keeps the document; the positive one removes it,
        // toasts "Deleted Client" and finishes the screen.
        update.findViewById(R.id.tvDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(1, stored().size());
        update.findViewById(R.id.tvDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Deleted Client", ShadowToast.getTextOfLatestToast());
        assertTrue(update.isFinishing());
        assertEquals(0, stored().size());
    }
}
