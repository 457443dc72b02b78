/*
 * Robolectric tests that drive the invoice flows through the home screen and the invoice editor.
 * They seed invoices into the signed-in user's "invoices" collection with
 * user(...).add(invoice(...)) and read them back with stored(). The home activity and the editor
 * controller are the inherited fields home and editor, and helpers such as idle, count, row,
 * click, type, next and openEditor are inherited too. After each store write, idle() lets the
 * store listeners deliver the change to the home lists before any assertion reads a row.
 * Constants.INSTANCE holds global state such as the premium flag, which a test may switch part way
 * through.
 */
package com.ralnelio.invoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.firebase.firestore.DocumentSnapshot;
import com.ralnelio.invoice.global.Constants;
import com.ralnelio.invoice.modals.Invoice;
import com.ralnelio.invoice.ui.AddInvoiceActivity;
import com.ralnelio.invoice.ui.PurchaseSubscriptionActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/** Invoice jobs of the home list and the editor's save: browse, search, create, save/edit, mark paid, delete. */
public class InvoiceTest extends InvoiceBase {

    /**
     * Both list and field are view ids: list picks the RecyclerView on the home screen, i the row
     * position in it, and field the TextView inside that row whose text is returned.
     */
    private String rowText(int list, int i, int field) {
        return ((TextView) row(home, list, i).findViewById(field)).getText().toString();
    }

    @Test
    public void browseListsNewestFirstSplitByPaidSwitchesPagesAndSearchesClients() {
        // With nothing stored yet, the empty-state view of the All page is visible; it hides once
        // the first snapshot brings rows.
        assertEquals(View.VISIBLE, home.findViewById(R.id.llNoAll).getVisibility());
        // The three invoices are added as 0001, 0003, 0002 on the same day; only 0003 is paid.
        user("invoices").add(invoice("0001", "Joanna Smith", false, TODAY));
        user("invoices").add(invoice("0003", "Carl", true, TODAY));
        user("invoices").add(invoice("0002", "Dan", false, TODAY));
        idle();
        assertEquals(View.GONE, home.findViewById(R.id.llNoAll).getVisibility());
        assertEquals(3, count(home, R.id.rvAll));
        // Row 0 is 0003 and row 2 is 0001, not the order they were added in, so for invoices of
        // one day the All list runs from the highest number down.
        assertEquals("Invoice 0003", rowText(R.id.rvAll, 0, R.id.tvInvoice));
        assertEquals("Invoice 0001", rowText(R.id.rvAll, 2, R.id.tvInvoice));
        // The row price is shown as the currency symbol, a space and two decimals.
        assertEquals("$ 10.00", rowText(R.id.rvAll, 0, R.id.tvPrice));
        // Pending holds only the two unpaid invoices (0002 above 0001), and Paid holds only
        // Carl's.
        assertEquals(2, count(home, R.id.rvPending));
        assertEquals("Invoice 0002", rowText(R.id.rvPending, 0, R.id.tvInvoice));
        assertEquals(1, count(home, R.id.rvPaid));
        assertEquals("Carl", rowText(R.id.rvPaid, 0, R.id.tvClientName));

        ViewPager pages = home.findViewById(R.id.vpInvoice);
        // Clicking the Paid header selects pager page 2, so the pages run All, Pending, Paid.
        click(home, R.id.tvPaid);
        assertEquals(2, pages.getCurrentItem());
        pages.setCurrentItem(1);
        idle();
        TextView pending = home.findViewById(R.id.tvPending);
        // After the pager moves to page 1, the Pending header is drawn in larger text than Paid,
        // so the header of the current page is the one enlarged.
        assertTrue(pending.getTextSize() > ((TextView) home.findViewById(R.id.tvPaid)).getTextSize());

        // "JOAN" matches "Joanna Smith", so the client search ignores case. Typing an empty string
        // brings back all three rows.
        type(home, R.id.etSearch, "JOAN");
        assertEquals(1, count(home, R.id.rvAll));
        assertEquals("Joanna Smith", rowText(R.id.rvAll, 0, R.id.tvClientName));
        type(home, R.id.etSearch, "");
        assertEquals(3, count(home, R.id.rvAll));
    }

    /** Invoices left for Estimates and opened again: one store listener and one watcher per page, and search still filters. */
    @Test
    public void reopenedInvoicesListenAndSearchOnce() {
        // The number of store listeners is taken before leaving the Invoices screen. After the
        // round trip through Estimates it must be unchanged, so reopening does not stack
        // listeners.
        int listeners = storeListeners();
        user("invoices").add(invoice("0001", "Ann", false, TODAY));
        idle();
        drawer(home, R.id.item_estimates);
        drawer(home, R.id.item_invoices);
        // This invoice is added after reopening, so it shows whether the reopened lists still
        // receive updates.
        user("invoices").add(invoice("0002", "Bob", true, TODAY));
        idle();
        assertEquals(listeners, storeListeners());
        assertEquals(3, searchWatchers(home));
        // "bo" matches only Bob, whose invoice is paid, so All shows one row and Pending none.
        type(home, R.id.etSearch, "bo");
        assertEquals(1, count(home, R.id.rvAll));
        assertEquals(0, count(home, R.id.rvPending));
    }

    @Test
    public void createOpensTheEditorNumberedDatedAndPrefilled() {
        // business(...) takes key/value pairs for the business defaults: 10 due days plus default
        // notes and terms.
        business("duedays", "10", "notes", "Thanks", "terms", "Pay in cash");
        // The existing invoice is dated in 2020, so the next number does not depend on its date:
        // the highest stored number, 0007, plus one gives 0008 with the zero padding kept.
        user("invoices").add(invoice("0007", "Ann", false, "01 January, 2020"));
        idle();
        click(home, R.id.fab);
        AddInvoiceActivity e = next(home, AddInvoiceActivity.class);
        assertEquals("Invoice 0008", text(e, R.id.tvInvoice));
        assertEquals(TODAY, text(e, R.id.tvDate));
        // The due date is today plus duedays: 10 * 86400000L ms is ten days, rendered in the "dd
        // MMMM, yyyy" form that the editor shows.
        assertEquals(new SimpleDateFormat("dd MMMM, yyyy").format(new Date(System.currentTimeMillis() + 10 * 86400000L)),
                text(e, R.id.tvDue));
        assertEquals("Thanks", text(e, R.id.etNotes));
        assertEquals("Pay in cash", text(e, R.id.etTerms));
        // A new invoice has nothing to mark paid or delete, so the mark-paid card is gone and
        // delete is disabled.
        assertEquals(View.GONE, e.findViewById(R.id.cdMarkPaid).getVisibility());
        assertFalse(e.findViewById(R.id.tvDelete).isEnabled());
    }

    /** The settings document allows 5 a day: invoices of other days don't count, the fifth of today stops. */
    @Test
    public void freeDailyLimitCountsTodaysInvoicesAndPremiumSkipsIt() {
        // Four invoices today plus one from 2020 gives a daily count of 4, below the limit, so the
        // fab still opens the editor.
        for (int i = 1; i <= 4; i++) {
            user("invoices").add(invoice("000" + i, "Ann", false, TODAY));
        }
        user("invoices").add(invoice("0009", "Ann", false, "01 January, 2020"));
        idle();
        click(home, R.id.fab);
        next(home, AddInvoiceActivity.class);

        // A fifth invoice today reaches the limit. The fab now shows the toast and starts
        // PurchaseSubscriptionActivity instead of the editor.
        user("invoices").add(invoice("0005", "Ann", false, TODAY));
        idle();
        click(home, R.id.fab);
        assertEquals("Subscription required for more than 5 invoice per day", ShadowToast.getTextOfLatestToast());
        assertEquals(PurchaseSubscriptionActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // Once the premium flag is set, the same five invoices no longer block the fab.
        Constants.INSTANCE.setIS_PREMIUM_MEMBER(true);
        click(home, R.id.fab);
        next(home, AddInvoiceActivity.class);
    }

    @Test
    public void saveAddsTheInvoiceAndReopeningItFromTheListEditsIt() {
        // One item of 2 units at 5 each gives the stored total "10.00". The first invoice of an
        // empty list gets number 0001.
        AddInvoiceActivity e = openEditor(new Intent(home, AddInvoiceActivity.class));
        addClient("Ann", "", false);
        addItem("Pen", "2", "5", "No Tax");
        type(e, R.id.etNotes, "Net 7");
        ((android.widget.CheckBox) e.findViewById(R.id.cbBank)).setChecked(true);
        // A successful save finishes the editor. The test then destroys it through its controller
        // before opening the saved row.
        click(e, R.id.tvSave);
        assertTrue(e.isFinishing());
        editor.destroy();
        List<DocumentSnapshot> docs = stored(user("invoices"));
        assertEquals(1, docs.size());
        Invoice saved = docs.get(0).toObject(Invoice.class);
        assertEquals("0001", saved.getInvoice_number());
        assertEquals("Ann", saved.getClient().getName());
        assertEquals("10.00", saved.getTotal());
        assertEquals("2", saved.getListUnits().get(0));

        // Tapping the stored row opens the editor filled from that document, including client,
        // notes, total and the bank checkbox.
        row(home, R.id.rvAll, 0).performClick();
        AddInvoiceActivity again = next(home, AddInvoiceActivity.class);
        assertEquals("Ann", text(again, R.id.tvClient));
        assertEquals("Net 7", text(again, R.id.etNotes));
        assertEquals("10.00", text(again, R.id.tvTotal));
        assertTrue(((android.widget.CheckBox) again.findViewById(R.id.cbBank)).isChecked());
        type(again, R.id.etNotes, "Net 14");
        // Saving the reopened invoice writes over the same document: the count stays at 1 and only
        // the notes change.
        click(again, R.id.tvSave);
        assertTrue(again.isFinishing());
        docs = stored(user("invoices"));
        assertEquals(1, docs.size());
        assertEquals("Net 14", docs.get(0).toObject(Invoice.class).getNotes());
    }

    @Test
    public void saveNeedsAClientAndAnItemAndBackSavesWhatWasChosen() {
        AddInvoiceActivity e = openEditor(new Intent(home, AddInvoiceActivity.class));
        // Save checks the client first and then the items, so each missing part gives its own
        // toast and nothing is written.
        click(e, R.id.tvSave);
        assertEquals("Select Client", ShadowToast.getTextOfLatestToast());
        addClient("Ann", "", false);
        click(e, R.id.tvSave);
        assertEquals("Select Atleat 1 Item", ShadowToast.getTextOfLatestToast());
        assertFalse(e.isFinishing());
        assertTrue(stored(user("invoices")).isEmpty());

        // Back with a client but no items still stores the invoice and finishes the editor, unlike
        // the Save button.
        e.onBackPressed();
        idle();
        assertTrue(e.isFinishing());
        assertEquals("Ann", stored(user("invoices")).get(0).toObject(Invoice.class).getClient().getName());
    }

    @Test
    public void markPaidMovesTheInvoiceToPaidAndDeleteRemovesIt() {
        user("invoices").add(invoice("0001", "Ann", false, TODAY));
        idle();
        row(home, R.id.rvAll, 0).performClick();
        AddInvoiceActivity e = next(home, AddInvoiceActivity.class);
        // The mark-paid card appears only for a stored, unpaid invoice; for the paid one opened
        // later it is gone.
        assertEquals(View.VISIBLE, e.findViewById(R.id.cdMarkPaid).getVisibility());
        click(e, R.id.cdMarkPaid);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("Mark as Paid", menu.getMenu().getItem(0).getTitle());
        // The first item of the popup is chosen through its item id, as a tap on "Mark as Paid"
        // would be.
        menu.getMenu().performIdentifierAction(menu.getMenu().getItem(0).getItemId(), 0);
        idle();
        assertTrue(e.isFinishing());
        // After marking it paid, the only invoice leaves Pending, whose empty view shows, and it
        // moves to Paid and is stored with paid true.
        assertEquals(View.VISIBLE, home.findViewById(R.id.llNoPending).getVisibility());
        assertEquals(1, count(home, R.id.rvPaid));
        assertTrue(stored(user("invoices")).get(0).toObject(Invoice.class).isPaid());

        row(home, R.id.rvPaid, 0).performClick();
        AddInvoiceActivity paid = next(home, AddInvoiceActivity.class);
        assertEquals(View.GONE, paid.findViewById(R.id.cdMarkPaid).getVisibility());
        click(paid, R.id.tvDelete);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The negative button of the delete confirmation leaves the document in place.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(1, stored(user("invoices")).size());
        click(paid, R.id.tvDelete);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming deletes the document, finishes the editor, empties the home list and leaves
        // no progress dialog behind.
        idle();
        assertTrue(paid.isFinishing());
        assertTrue(stored(user("invoices")).isEmpty());
        assertEquals(View.VISIBLE, home.findViewById(R.id.llNoAll).getVisibility());
        assertNull(paid.getProgressDialog());
    }
}
