/*
 * Robolectric tests that drive the Items page of HomeActivity and the add and update item screens
 * against the Firestore "items" collection, then check both the rows on screen and the documents
 * stored. Each test starts from openItems, which signs up a user and opens Home on the Items page
 * through the drawer. rows lays the RecyclerView out so its row views exist before their texts are
 * read, and stored reads the whole collection back. Every store write is followed by idle before
 * anything is asserted, and each read helper reads its snapshot only after idle has returned.
 */
package com.ralnelio.invoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.ralnelio.invoice.global.Constants;
import com.ralnelio.invoice.modals.Item;
import com.ralnelio.invoice.modals.Tax;
import com.ralnelio.invoice.ui.AddItemActivity;
import com.ralnelio.invoice.ui.HomeActivity;
import com.ralnelio.invoice.ui.UpdateItemActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The item catalogue: browse and search, add, edit and delete items. */
public class CatalogueTest extends AppTest {

    /**
     * Signs up under the name "Cat", opens Home and fires the Items entry of the left drawer's
     * menu as a tap would; idle lets the page settle before the caller looks at its views.
     */
    private HomeActivity openItems() {
        signUp("Cat");
        HomeActivity home = openHome();
        ((NavigationView) home.findViewById(R.id.left_navigation_menu)).getMenu().performIdentifierAction(R.id.item_items, 0);
        idle();
        return home;
    }

    /**
     * Both seeding and reading go through this reference, so the tests write exactly where the
     * page and the editors are expected to read.
     */
    private static CollectionReference items() {
        return Constants.INSTANCE.getFirebaseFirestore().collection("items");
    }

    /**
     * The one-slot array lets the success lambda hand its snapshot out of the callback; result[0]
     * is read only after idle, so the method relies on the get having completed and its listener
     * having run by then.
     */
    private static List<DocumentSnapshot> stored() {
        QuerySnapshot[] result = new QuerySnapshot[1];
        items().get().addOnSuccessListener(s -> result[0] = s);
        idle();
        List<DocumentSnapshot> documents = new ArrayList<>();
        result[0].forEach(documents::add);
        return documents;
    }

    /** The texts of one view in each row now laid out in the list. */
    private static List<String> rows(View root, int list, int view) {
        RecyclerView rv = root.findViewById(list);
        // Measuring and a fixed 1000 by 2000 layout make the RecyclerView create its row views;
        // without them getChildCount stays 0 and the lists read back empty.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            texts.add(((TextView) rv.getChildAt(i).findViewById(view)).getText().toString());
        }
        return texts;
    }

    /**
     * The empty store shows the llNoItems placeholder. Three items added as Pencil, Eraser, Pen
     * hide it and come out sorted by name as Eraser, Pen, Pencil, each row with its first letter,
     * its description and its price.
     */
    @Test
    public void browseAndSearchItems() {
        HomeActivity home = openItems();
        View fragment = home.findViewById(R.id.flFragmentContainer);
        assertEquals(View.VISIBLE, fragment.findViewById(R.id.llNoItems).getVisibility());
        assertEquals("Search Item Name", ((EditText) home.findViewById(R.id.etSearch)).getHint().toString());

        items().add(new Item("Pencil", "Product", "", "2", "0"));
        items().add(new Item("Eraser", "Product", "", "1.5", "0"));
        items().add(new Item("Pen", "Service", "", "5", "0"));
        idle();
        assertEquals(View.GONE, fragment.findViewById(R.id.llNoItems).getVisibility());
        assertEquals(Arrays.asList("Eraser", "Pen", "Pencil"), rows(fragment, R.id.rvItems, R.id.tvItemName));
        assertEquals(Arrays.asList("E", "P", "P"), rows(fragment, R.id.rvItems, R.id.tvItemAlphabet));
        assertEquals(Arrays.asList("Product", "Service", "Product"), rows(fragment, R.id.rvItems, R.id.tvDescription));
        // A price is shown as stored after "$ ", with no decimals added: "1.5" becomes "$ 1.5" and
        // "5" becomes "$ 5".
        assertEquals(Arrays.asList("$ 1.5", "$ 5", "$ 2"), rows(fragment, R.id.rvItems, R.id.tvPrice));

        ((EditText) home.findViewById(R.id.etSearch)).setText("PEN");
        // setText alone refilters, with no idle before reading. "PEN" keeps Pen and Pencil, so
        // case is ignored; "cil" keeps only Pencil, so the text may match inside the name and not
        // just at its start.
        assertEquals(Arrays.asList("Pen", "Pencil"), rows(fragment, R.id.rvItems, R.id.tvItemName));
        ((EditText) home.findViewById(R.id.etSearch)).setText("cil");
        assertEquals(Arrays.asList("Pencil"), rows(fragment, R.id.rvItems, R.id.tvItemName));
        ((EditText) home.findViewById(R.id.etSearch)).setText(" ");
        // A query of one space brings back all 3 rows, so a blank query does not filter.
        assertEquals(3, rows(fragment, R.id.rvItems, R.id.tvItemName).size());
    }

    /** Items left for Clients and opened again: one store listener and one search watcher, and search still filters. */
    @Test
    public void reopenedItemsListenAndSearchOnce() {
        HomeActivity home = openItems();
        // The listener count is taken with the page open; the equality after going to Clients and
        // back shows the round trip left the count of store listeners unchanged.
        int listeners = storeListeners();
        items().add(new Item("Pencil", "Product", "", "2", "0"));
        idle();
        drawer(home, R.id.item_clients);
        drawer(home, R.id.item_items);
        items().add(new Item("Eraser", "Product", "", "1.5", "0"));
        idle();
        assertEquals(listeners, storeListeners());
        // Exactly one text watcher is on etSearch after the page is opened a second time.
        assertEquals(1, searchWatchers(home));
        // "era" must find Eraser, the item added after reopening, so the reopened page both
        // received the new document and filters it.
        type(home, R.id.etSearch, "era");
        assertEquals(Arrays.asList("Eraser"), rows(home.findViewById(R.id.flFragmentContainer), R.id.rvItems, R.id.tvItemName));
    }

    @Test
    public void addItemFromTheCatalogue() {
        HomeActivity home = openItems();
        // Writes two taxes into the business details document and waits until Constants' business
        // holds a tax list, so the tax picker opened later can offer "GST 5%", the name followed
        // by the rate and a percent sign.
        Constants.INSTANCE.getFirebaseFirestore().collection(Constants.BUSINESS).document(Constants.BUSINESS_DETAILS)
                .update("listTaxes", Arrays.asList(new Tax("VAT", "20"), new Tax("GST", "5")));
        waitFor(() -> Constants.INSTANCE.getBusiness().getListTaxes() != null);
        // The FAB opens AddItemActivity with "from" set to "AddItem"; in that mode the quantity
        // field and the save checkbox are hidden, and the currency symbol shown is "$".
        home.findViewById(R.id.fab).performClick();
        AddItemActivity add = next(home, AddItemActivity.class);
        assertEquals("AddItem", add.getIntent().getStringExtra("from"));
        assertEquals(View.GONE, add.findViewById(R.id.etlQuantity).getVisibility());
        assertEquals(View.GONE, add.findViewById(R.id.cbSave).getVisibility());
        assertEquals("$", ((TextView) add.findViewById(R.id.tvCurrencySymbol)).getText().toString());

        ((EditText) add.findViewById(R.id.etName)).setText("Design work");
        // Tapping the description opens a choice list: "Hours" fills the field, while "Other"
        // makes the field editable by touch so free text such as "Sketches" can be typed.
        add.findViewById(R.id.etDescription).performClick();
        choose("Hours");
        assertEquals("Hours", ((EditText) add.findViewById(R.id.etDescription)).getText().toString());
        add.findViewById(R.id.etDescription).performClick();
        choose("Other");
        assertTrue(add.findViewById(R.id.etDescription).isFocusableInTouchMode());
        ((EditText) add.findViewById(R.id.etDescription)).setText("Sketches");
        ((EditText) add.findViewById(R.id.etCost)).setText("40");
        // Choosing "GST 5%" puts only the rate, "5", into the tax field, and that rate is what
        // gets stored.
        add.findViewById(R.id.etTax).performClick();
        choose("GST 5%");
        assertEquals("5", ((EditText) add.findViewById(R.id.etTax)).getText().toString());
        // Saving finishes the editor and writes one document; the additional field was never
        // filled and is stored as "".
        add.findViewById(R.id.tvSave).performClick();
        idle();

        assertTrue(add.isFinishing());
        List<DocumentSnapshot> saved = stored();
        assertEquals(1, saved.size());
        Item item = saved.get(0).toObject(Item.class);
        assertEquals(Arrays.asList("Design work", "Sketches", "", "40", "5"),
                Arrays.asList(item.getName(), item.getDescription(), item.getAdditional(), item.getCost(), item.getTax()));
    }

    /**
     * Save checks the fields in the order name, description, cost, and each click shows an error
     * only on the first empty one; a field once filled has its error cleared, as name's error is
     * null after "Tape". While a check fails the editor stays open and nothing is stored.
     */
    @Test
    public void addItemChecksItsFieldsAndStoresNoTaxAsZero() {
        HomeActivity home = openItems();
        home.findViewById(R.id.fab).performClick();
        AddItemActivity add = next(home, AddItemActivity.class);
        EditText name = add.findViewById(R.id.etName);
        EditText description = add.findViewById(R.id.etDescription);
        EditText cost = add.findViewById(R.id.etCost);

        add.findViewById(R.id.tvSave).performClick();
        assertEquals("Name required", String.valueOf(name.getError()));
        name.setText("Tape");
        add.findViewById(R.id.tvSave).performClick();
        assertNull(name.getError());
        assertEquals("Description required", String.valueOf(description.getError()));
        description.setText("Product");
        add.findViewById(R.id.tvSave).performClick();
        assertEquals("Cost required", String.valueOf(cost.getError()));
        idle();
        assertFalse(add.isFinishing());
        assertEquals(0, stored().size());

        // With cost "3" all checks pass; picking "No Tax" makes the stored tax the string "0"
        // rather than empty.
        cost.setText("3");
        add.findViewById(R.id.etTax).performClick();
        choose("No Tax");
        add.findViewById(R.id.tvSave).performClick();
        idle();
        assertTrue(add.isFinishing());
        assertEquals("0", stored().get(0).toObject(Item.class).getTax());
    }

    @Test
    public void editThenDeleteAnItem() {
        HomeActivity home = openItems();
        items().add(new Item("Stapler", "Product", "Blue", "9", "0"));
        idle();
        RecyclerView rv = home.findViewById(R.id.rvItems);
        // rows is called only for its measure and layout, so that row 0 exists as a child view
        // before it is clicked.
        rows(home.findViewById(R.id.flFragmentContainer), R.id.rvItems, R.id.tvItemName);
        // Tapping the row opens UpdateItemActivity filled from the stored item, including the
        // additional text "Blue".
        rv.getChildAt(0).performClick();
        UpdateItemActivity update = next(home, UpdateItemActivity.class);
        assertEquals("Stapler", ((EditText) update.findViewById(R.id.etName)).getText().toString());
        assertEquals("Blue", ((EditText) update.findViewById(R.id.etAdditional)).getText().toString());

        ((EditText) update.findViewById(R.id.etCost)).setText("");
        update.findViewById(R.id.tvSave).performClick();
        assertEquals("Cost required", String.valueOf(((EditText) update.findViewById(R.id.etCost)).getError()));
        ((EditText) update.findViewById(R.id.etCost)).setText("11");
        update.findViewById(R.id.etDescription).performClick();
        choose("Service");
        update.findViewById(R.id.tvSave).performClick();
        idle();
        assertEquals("Success", ShadowToast.getTextOfLatestToast());
        assertFalse(update.isFinishing());
        Item item = stored().get(0).toObject(Item.class);
        assertEquals(Arrays.asList("Stapler", "Service", "11"), Arrays.asList(item.getName(), item.getDescription(), item.getCost()));

        // Delete asks first: the negative button leaves the document in place, the positive one
        // removes it, toasts "Deleted" and finishes the screen.
        update.findViewById(R.id.tvDelete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(1, stored().size());
        update.findViewById(R.id.tvDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        assertTrue(update.isFinishing());
        assertEquals(0, stored().size());
    }
}
