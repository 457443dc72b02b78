/*
 * Robolectric tests of the Reports screen reached from the home drawer. openReports signs up a
 * fresh user and writes two invoices straight into that user's "invoices" collection. It waits
 * until Constants.INSTANCE.getAlInvoices() holds both, then opens Reports, so the figures come
 * from the list the home screen has loaded. Dates are stored in the DAY form and month labels are
 * compared in the MONTH form. Amounts and months are read from each list's ReportsAdapter, not
 * from drawn rows.
 */
package com.ralnelio.invoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.firestore.FirebaseFirestore;
import com.ralnelio.invoice.adapter.ReportsAdapter;
import com.ralnelio.invoice.global.Constants;
import com.ralnelio.invoice.modals.Invoice;
import com.ralnelio.invoice.ui.HomeActivity;

import org.junit.Test;
import static org.robolectric.Shadows.shadowOf;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** Reports: the last-year report, a custom range, and the invoiced/paid lists. */
public class ReportsTest extends AppTest {

    /**
     * DAY is the form that invoice dates are stored in, and MONTH is the form of ReportsAdapter's
     * month labels.
     */
    private static final SimpleDateFormat DAY = new SimpleDateFormat("dd MMMM, yyyy");
    private static final SimpleDateFormat MONTH = new SimpleDateFormat("yyyy/MM");

    /** A day of the month that lies this many months back. */
    private static Calendar monthsAgo(int months, int day) {
        // The time of day is left as now. Moving to day 1 before stepping back keeps the month
        // step independent of today's day; for example, on 31 May, monthsAgo(2, 10) goes 1 May, 1
        // March, then 10 March.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, -months);
        c.set(Calendar.DAY_OF_MONTH, day);
        return c;
    }

    /**
     * Writes an Invoice for the current Firebase user with the given number, the issue and due
     * dates in DAY form, "USD" and the total given as a string (passed in two argument positions).
     * The other fields are empty, "0", null or false, except the paid flag.
     */
    private static void invoice(String number, Calendar date, Date due, String total, boolean paid) {
        FirebaseFirestore.getInstance().collection("users").document(Constants.INSTANCE.getFirebaseAuth().getCurrentUser().getUid())
                .collection("invoices").add(new Invoice(number, DAY.format(date.getTime()), DAY.format(due), "USD", total, "0", "0",
                        total, "", new ArrayList<>(), new ArrayList<>(), paid, null, false, false, false, "", new ArrayList<>()));
    }

    /** A user with a paid invoice this month and an overdue one two months ago opens Reports. */
    private View openReports(String name) {
        signUp(name);
        HomeActivity home = openHome();
        // Invoice 1 is paid, dated the 1st of this month and due in 30 days, so it counts toward
        // the total and paid figures but not overdue. Invoice 2 is unpaid, dated the 10th two
        // months back and due the 10th of last month, so it is overdue. 30L keeps the product
        // long: 30 * 86400000 is 2,592,000,000, above the int range.
        invoice("1", monthsAgo(0, 1), new Date(System.currentTimeMillis() + 30L * 86400000), "100", true);
        invoice("2", monthsAgo(2, 10), monthsAgo(1, 10).getTime(), "50.5", false);
        // The figures are computed from the global invoice list, so the screen opens only after
        // both writes have reached it.
        waitFor(() -> Constants.INSTANCE.getAlInvoices() != null && Constants.INSTANCE.getAlInvoices().size() == 2);
        ((NavigationView) home.findViewById(R.id.left_navigation_menu)).getMenu().performIdentifierAction(R.id.item_reports, 0);
        idle();
        return home.getSupportFragmentManager().findFragmentById(R.id.flFragmentContainer).getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static List<String> rows(View reports, int list) {
        return ((ReportsAdapter) ((RecyclerView) reports.findViewById(list)).getAdapter()).getList_amounts();
    }

    private static List<String> months(View reports) {
        return ((ReportsAdapter) ((RecyclerView) reports.findViewById(R.id.rvReports)).getAdapter()).getList_months();
    }

    /**
     * Calendar.MONTH is zero-based, the same as DatePickerDialog.updateDate expects, so the fields
     * pass straight through. The positive button confirms the date into the range dialog.
     */
    private static void pick(AlertDialog range, int id, Calendar day) {
        range.findViewById(id).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void lastYearReportSumsTwelveMonthsWithTotalAndOverdue() {
        View reports = openReports("Ann");
        // The total is 100 + 50.50 = 150.50. Overdue counts only the unpaid invoice whose due date
        // has passed, giving 50.50.
        assertEquals("$ 150.50", text(reports, R.id.tvAmount));
        assertEquals("$ 50.50", text(reports, R.id.tvOverdue));
        assertTrue(text(reports, R.id.tvDuration).endsWith(" ~ " + new SimpleDateFormat("dd MMM, yyyy").format(new Date())));
        // Twelve months, newest first: index 0 is this month and index 11 is eleven months back.
        assertEquals(12, months(reports).size());
        assertEquals(MONTH.format(new Date()), months(reports).get(0));
        assertEquals(MONTH.format(monthsAgo(11, 1).getTime()), months(reports).get(11));
        // Index 0 (this month) holds the paid 100 in both lists. Index 1 is empty. Index 2 holds
        // the unpaid 50.50 as invoiced, but 0.00 as paid.
        assertEquals("$ 100.00", rows(reports, R.id.rvReports).get(0));
        assertEquals("$ 100.00", rows(reports, R.id.rvPaid).get(0));
        assertEquals("$ 0.00", rows(reports, R.id.rvReports).get(1));
        assertEquals("$ 50.50", rows(reports, R.id.rvReports).get(2));
        assertEquals("$ 0.00", rows(reports, R.id.rvPaid).get(2));
    }

    /** Picks an entry of tvRange's menu: 0 is "Last 1 year", 1 is "Custom...". */
    private static void range(View reports, int entry) {
        reports.findViewById(R.id.tvRange).performClick();
        idle();
        // The range menu is a popup whose content is a ListView, so an entry is chosen by position
        // with no row view.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ListView) popup.getContentView()).performItemClick(null, entry, entry);
        idle();
    }

    @Test
    public void customRangeLimitsTheFiguresToItsMonthsUntilLastYearIsPickedAgain() {
        View reports = openReports("Bo");
        range(reports, 1);

        AlertDialog range = (AlertDialog) ShadowDialog.getLatestDialog();
        // Done with no dates picked is refused with a toast, and the dialog stays for the picks
        // that follow.
        range.findViewById(R.id.tvDone).performClick();
        assertEquals("Select Start Date", ShadowToast.getTextOfLatestToast());
        // The range runs from the 15th three months back to the 28th two months back. It takes in
        // invoice 2 (the 10th two months back) but not invoice 1.
        Calendar start = monthsAgo(3, 15);
        Calendar end = monthsAgo(2, 28);
        pick(range, R.id.tvStartDate, start);
        pick(range, R.id.tvEndDate, end);
        range.findViewById(R.id.tvDone).performClick();
        idle();

        assertEquals("Custom", text(reports, R.id.tvRange));
        SimpleDateFormat shown = new SimpleDateFormat("dd MMM, yyyy");
        assertEquals(shown.format(start.getTime()) + " ~ " + shown.format(end.getTime()), text(reports, R.id.tvDuration));
        assertEquals("$ 50.50", text(reports, R.id.tvAmount));
        assertEquals("$ 50.50", text(reports, R.id.tvOverdue));
        // The custom range lists only its own months, newest first: the end month, then the start
        // month.
        assertEquals(List.of(MONTH.format(end.getTime()), MONTH.format(start.getTime())), months(reports));
        assertEquals(List.of("$ 50.50", "$ 0.00"), rows(reports, R.id.rvReports));
        assertEquals(List.of("$ 0.00", "$ 0.00"), rows(reports, R.id.rvPaid));

        // Choosing "Last 1 year" again restores the twelve-month figures.
        range(reports, 0);
        assertEquals("Last 1 year", text(reports, R.id.tvRange));
        assertEquals("$ 150.50", text(reports, R.id.tvAmount));
        assertEquals(12, months(reports).size());
    }

    @Test
    public void invoicedAndPaidTabsSwitchTheLists() {
        View reports = openReports("Cy");
        // The Paid and Invoiced headers swap which list is visible; only one of rvReports and
        // rvPaid shows at a time.
        reports.findViewById(R.id.tvPaid).performClick();
        assertEquals(View.GONE, reports.findViewById(R.id.rvReports).getVisibility());
        assertEquals(View.VISIBLE, reports.findViewById(R.id.rvPaid).getVisibility());
        reports.findViewById(R.id.tvInvoice).performClick();
        assertEquals(View.VISIBLE, reports.findViewById(R.id.rvReports).getVisibility());
        assertEquals(View.GONE, reports.findViewById(R.id.rvPaid).getVisibility());
    }
}
