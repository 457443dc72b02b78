/*
 * Robolectric tests that build activities directly with Robolectric.buildActivity(...).setup(),
 * passing a hand-made Intent where the screen reads extras. Tests that need a signed-in user call
 * signUp and openHome first, and the others open the screen with no user. Results are checked
 * through view state, toasts, the next started activity, the store, or the selectedItem of the
 * AddItemActivity companion, which is shared between tests.
 */
package com.ralnelio.invoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.ralnelio.invoice.global.Constants;
import com.ralnelio.invoice.modals.Item;
import com.ralnelio.invoice.ui.AddItemActivity;
import com.ralnelio.invoice.ui.EstimateActivity;
import com.ralnelio.invoice.ui.FeedbackActivity;
import com.ralnelio.invoice.ui.InvoiceActivity;
import com.ralnelio.invoice.ui.PickProductActivity;
import com.ralnelio.invoice.ui.SignatureActivity;
import com.ralnelio.invoice.ui.TestActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The screens that no other screen starts, opened as the system would start them. */
public class ScreensTest extends AppTest {

    @Test
    public void feedbackNeedsARatingAndTextThenIsStoredUnderTheUser() {
        signUp("Ann");
        openHome();
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // Sending checks the rating first; with the rating set, text of only spaces is still
        // refused, so the message is checked after trimming.
        feedback.findViewById(R.id.btSend).performClick();
        assertEquals("Select rating", ShadowToast.getTextOfLatestToast());
        ((RatingBar) feedback.findViewById(R.id.ratingBar)).setRating(4);
        ((EditText) feedback.findViewById(R.id.etFeedback)).setText("  ");
        feedback.findViewById(R.id.btSend).performClick();
        assertEquals("Enter feedback message", ShadowToast.getTextOfLatestToast());
        assertFalse(feedback.isFinishing());

        ((EditText) feedback.findViewById(R.id.etFeedback)).setText("Handy app");
        feedback.findViewById(R.id.btSend).performClick();
        idle();
        assertEquals("Thanks for your feedback", ShadowToast.getTextOfLatestToast());
        assertTrue(feedback.isFinishing());
        // The feedback lands in the top-level "feedback" collection under the user id, read back
        // once idle() has let the get finish.
        Task<DocumentSnapshot> stored = FirebaseFirestore.getInstance().collection("feedback")
                .document(Constants.INSTANCE.getUSER_ID()).get();
        idle();
        Map<String, Object> data = stored.getResult().getData();
        // The rating is read as a Number and compared as a double, so the check holds whichever
        // numeric type the store returns.
        assertEquals(4.0, ((Number) data.get("rating")).doubleValue(), 0);
        assertEquals("Handy app", data.get("feedback"));
    }

    /** Each tab shows its page and each page selects its tab. */
    private static void tabsFollowPages(AppCompatActivity activity, int pager) {
        // Both the bar and the pager must have three entries, and the check runs both ways:
        // selecting tab 2 moves the pager to page 2, and moving the pager to page 1 selects tab 1.
        ActionBar bar = activity.getSupportActionBar();
        ViewPager pages = activity.findViewById(pager);
        assertEquals(3, bar.getTabCount());
        assertEquals(3, pages.getAdapter().getCount());
        bar.selectTab(bar.getTabAt(2));
        idle();
        assertEquals(2, pages.getCurrentItem());
        pages.setCurrentItem(1);
        idle();
        assertEquals(1, bar.getSelectedNavigationIndex());
    }

    @Test
    public void invoiceScreenTabsShowEditPreviewAndHistory() {
        InvoiceActivity invoice = Robolectric.buildActivity(InvoiceActivity.class).setup().get();
        tabsFollowPages(invoice, R.id.vpInvoice);
        // The preview page's WebView is filled with loadData, and the last HTML passed to it holds
        // the header text.
        String html = shadowOf((WebView) invoice.findViewById(R.id.webView)).getLastLoadData().data;
        assertTrue(html.contains("This is a Header"));
        invoice.findViewById(R.id.tvSignature).performClick();
        assertEquals(SignatureActivity.class.getName(), shadowOf(invoice).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void estimateScreenTabsShowEditPreviewAndHistory() {
        EstimateActivity estimate = Robolectric.buildActivity(EstimateActivity.class).setup().get();
        tabsFollowPages(estimate, R.id.vpEstimate);
    }

    @Test
    public void pickProductListsTheItemsAndHandsBackThePickedOne() {
        signUp("Bo");
        openHome();
        // selectedItem is static companion state, so it is cleared before the test, to see this
        // pick, and after it, so no other test inherits it.
        AddItemActivity.Companion.setSelectedItem(null);
        ArrayList<Item> items = new ArrayList<>(List.of(new Item("Bread", "Product", "", "3.50", ""),
                new Item("Cake", "Product", "", "12", "")));
        Bundle bundle = new Bundle();
        bundle.putSerializable("ARRAYLIST", items);
        // The screen reads the item ids as a string list under "alItemsIds" and the items as a
        // serializable list under "ARRAYLIST" inside a Bundle under "alItems".
        Intent intent = new Intent().putStringArrayListExtra("alItemsIds", new ArrayList<>(List.of("i1", "i2")))
                .putExtra("alItems", bundle);
        PickProductActivity pick = Robolectric.buildActivity(PickProductActivity.class, intent).setup().get();
        assertEquals("Select Product", pick.getSupportActionBar().getTitle());
        RecyclerView rows = pick.findViewById(R.id.rvItems);
        // Without a measure and layout the RecyclerView binds no rows and
        // findViewHolderForAdapterPosition returns null. 800 by 800 px is room for both rows.
        rows.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 800, 800);
        View cake = rows.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Cake", ((TextView) cake.findViewById(R.id.tvItemName)).getText().toString());
        // Tapping a row puts its Item into the companion's selectedItem and finishes the picker.
        cake.performClick();
        assertEquals("Cake", AddItemActivity.Companion.getSelectedItem().getName());
        assertTrue(pick.isFinishing());
        AddItemActivity.Companion.setSelectedItem(null);
    }

    @Test
    public void testScreenOpens() {
        TestActivity test = Robolectric.buildActivity(TestActivity.class).setup().get();
        // The screen's own layout is the first child of the content frame, and its first child is
        // the "Test" label.
        android.view.ViewGroup layout = (android.view.ViewGroup) ((android.view.ViewGroup) test.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Test", ((TextView) layout.getChildAt(0)).getText().toString());
    }
}
