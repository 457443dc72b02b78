/*
 * Tests of estimate output that goes through the rendered template: the preview page, its share
 * menu, and the send menu of the estimate editor. The WebView shadow records every JavaScript call
 * and the last loaded URL; scripts joins the calls so tests can look for filled-in values. preview
 * starts the editor through filledEditor, adds notes and terms, opens EstimatePreviewActivity and
 * waits until the template script has run. Sent mail is checked in two Firestore places: the
 * Constants.EMAIL collection filtered by recipient, and the user's send log under
 * Constants.SEND_EMAIL.
 */
package com.ralnelio.invoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.view.menu.MenuAdapter;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.PopupMenu;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.ralnelio.invoice.global.Constants;
import com.ralnelio.invoice.shadows.ShadowRenderingWebView;
import com.ralnelio.invoice.ui.AddEstimateActivity;
import com.ralnelio.invoice.ui.EstimatePreviewActivity;
import com.ralnelio.invoice.ui.HomeActivity;
import com.ralnelio.invoice.ui.SendEstimateWebViewClient;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Estimate jobs that render the template: preview, the preview's share menu, send from the editor. */
public class EstimateShareTest extends EstimateJobs {

    /**
     * Incremented by email() so each call in a run gives a different address.
     */
    private static int mails;

    /**
     * Joins every JavaScript call the shadow recorded on this WebView, one per line, for contains
     * checks.
     */
    private static String scripts(WebView web) {
        return String.join("\n", ((ShadowRenderingWebView) Shadow.extract(web)).getJavascriptCalls());
    }

    /**
     * Waits for "myTable" to appear in the recorded calls, which the tests take as the template
     * having been filled.
     */
    private EstimatePreviewActivity preview(HomeActivity home, String email) {
        ActivityController<AddEstimateActivity> c = filledEditor(home, email);
        ((EditText) c.get().findViewById(R.id.etNotes)).setText("Thanks");
        ((EditText) c.get().findViewById(R.id.etTerms)).setText("Net 7");
        click(c.get(), R.id.tvPreview);
        EstimatePreviewActivity preview = next(c.get(), EstimatePreviewActivity.class);
        waitFor(() -> scripts(preview.findViewById(R.id.wvInvoicePreview)).contains("myTable"));
        return preview;
    }

    private static String email() {
        return "dana" + (++mails) + "x" + System.nanoTime() % 100000 + "@mail.example.com";
    }

    private static List<DocumentSnapshot> mailsTo(String email) {
        return stored(FirebaseFirestore.getInstance().collection(Constants.EMAIL).whereEqualTo("to", email));
    }

    /**
     * The "email" subcollection under the signed-in user's document in Constants.SEND_EMAIL.
     */
    private static List<DocumentSnapshot> sendLog() {
        return stored(FirebaseFirestore.getInstance().collection(Constants.SEND_EMAIL)
                .document(Constants.INSTANCE.getUSER_ID()).collection("email"));
    }

    /** Answers the "Send via Email" dialog with this address. */
    private static void answerMail(String address) {
        // With null the text already in the field is sent; the tests that pass null expect it to
        // be the estimate client's email.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = dialog.findViewById(R.id.input);
        if (address != null) {
            input.setText(address);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The intent a chooser was started with. */
    private static Intent shared(android.app.Activity from) {
        // getNextStartedActivity takes the intent off the recorded queue, so each share is read
        // once; a chooser is unwrapped to the intent it carries.
        Intent started = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing shared", started);
        return Intent.ACTION_CHOOSER.equals(started.getAction())
                ? (Intent) started.getParcelableExtra(Intent.EXTRA_INTENT) : started;
    }

    /** The send page the editor's menu answers to, through the shown popup's menu. */
    private static SendEstimateWebViewClient sendPage() throws Exception {
        // Reaches the editor's send page by reflection: the latest popup window's list, its
        // MenuAdapter (unwrapped from a HeaderViewListAdapter when headers are present), that
        // menu's mCallback, the PopupMenu enclosing it through this$0, its item click listener,
        // and that listener's "page" field. A rename of any of these private fields breaks the
        // lookup.
        ListView list = listIn(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        ListAdapter a = list.getAdapter();
        MenuBuilder menu = ((MenuAdapter) (a instanceof HeaderViewListAdapter
                ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a)).getAdapterMenu();
        Object callback = field(MenuBuilder.class, "mCallback").get(menu);
        PopupMenu popup = (PopupMenu) field(callback.getClass(), "this$0").get(callback);
        Object listener = field(PopupMenu.class, "mMenuItemClickListener").get(popup);
        return (SendEstimateWebViewClient) field(listener.getClass(), "page").get(listener);
    }

    /**
     * Looks the field up on exactly this class, not its supers, and opens it for reading.
     */
    private static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * A user who is not set premium gets the "Powered by" watermark. The template values appear
     * quoted in the script: client "Dana", business "Ann" from the sign-up, and amounts with "$ ".
     * The page loads the invoice.html asset.
     */
    @Test
    public void previewFillsTheTemplateWithAWatermarkForAFreeUser() {
        signUp("Ann");
        HomeActivity home = openHome();
        EstimatePreviewActivity preview = preview(home, "dana@example.com");
        String js = scripts(preview.findViewById(R.id.wvInvoicePreview));
        for (String part : new String[]{"\"Dana\"", "\"Ann\"", "\"dana@example.com\"", "Desk", "$ 50", "$ 100.00",
                "\"$ 10.00\"", "\"$ 110.00\"", "\"Thanks\"", "\"Net 7\"", "Powered by"}) {
            assertTrue(part + " missing", js.contains(part));
        }
        assertEquals("file:///android_asset/invoice.html",
                ((ShadowRenderingWebView) Shadow.extract(preview.findViewById(R.id.wvInvoicePreview))).getLastLoadedUrl());
    }

    @Test
    public void previewSavesAndSharesThePdf() throws Exception {
        signUp("Ann");
        HomeActivity home = openHome();
        grantStorage();
        EstimatePreviewActivity preview = preview(home, "dana@example.com");
        // The file name is "Estimate " plus the estimate number plus ".pdf".
        String name = "Estimate " + preview.getEstimate().getEstimate_number() + ".pdf";

        // grantStorage above lets the save go through; the dialog names the file, and its positive
        // button opens the file with ACTION_VIEW.
        click(preview, R.id.ivShare);
        choose("Save as PDF");
        AlertDialog saved = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("File saved successfully as " + name, shadowOf(saved).getMessage().toString());
        saved.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent open = shadowOf(preview).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        File pdf = new File(open.getData().getPath());
        assertEquals(name, pdf.getName());
        // ISO-8859-1 maps each byte to one char, so the file's first four bytes can be compared
        // with "%PDF".
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").startsWith("%PDF"));

        // Share as PDF sends the same saved file as the stream, typed application/pdf.
        click(preview, R.id.ivShare);
        choose("Share as PDF");
        Intent share = shared(preview);
        assertEquals("application/pdf", share.getType());
        assertEquals(Uri.fromFile(pdf), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void previewEmailsTheUploadedPdfAndSharesItsLink() {
        signUp("Ann");
        HomeActivity home = openHome();
        grantStorage();
        String to = email();
        EstimatePreviewActivity preview = preview(home, to);
        String number = preview.getEstimate().getEstimate_number();

        click(preview, R.id.ivShare);
        choose("Send via Email");
        // The log entry has status "init" and an attachment URL ending in the folder and file
        // "Estimate <number>" with "/" encoded as "%2F" and "?alt=media". The mail is titled
        // "Invoice from Ann", attaches that URL as "Estimate <number>.pdf", and its html has no
        // "amount_currency" when no PayPal address is set.
        answerMail(null);
        waitFor(() -> "Email Sent Successfully".equals(ShadowToast.getTextOfLatestToast()));
        List<DocumentSnapshot> log = sendLog();
        assertEquals(1, log.size());
        assertEquals(number, log.get(0).getData().get("estimate_number"));
        assertEquals(to, log.get(0).getData().get("email_to"));
        assertEquals("init", log.get(0).getData().get("status"));
        String url = (String) log.get(0).getData().get("attachment");
        assertTrue(url, url.endsWith("%2FEstimate " + number + "%2FEstimate " + number + "?alt=media"));
        Map<?, ?> message = (Map<?, ?>) mailsTo(to).get(0).getData().get("message");
        assertEquals("Invoice from Ann", message.get("subject"));
        Map<?, ?> attachment = (Map<?, ?>) ((List<?>) message.get("attachments")).get(0);
        assertEquals("Estimate " + number + ".pdf", attachment.get("filename"));
        assertEquals(url, attachment.get("path"));
        assertFalse(((String) message.get("html")).contains("amount_currency"));

        // Share as Text starts its chooser only later, so the test waits for a started activity
        // before reading a plain text link beginning with "file:".
        click(preview, R.id.ivShare);
        choose("Share as Text");
        waitFor(() -> shadowOf(preview).peekNextStartedActivity() != null);
        Intent text = shared(preview);
        assertEquals("text/plain", text.getType());
        assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).startsWith("file:"));
    }

    @Test
    public void mailNeedsAValidAddressAndCarriesThePaymentLinkWithPaypal() {
        String uid = signUp("Ann").getUid();
        Map<String, Object> b = new HashMap<>();
        b.put("paypal", "pay@example.com");
        // The PayPal address is written to the business document before Home opens and reads it.
        business(uid, b);
        HomeActivity home = openHome();
        grantStorage();
        String to = email();
        EstimatePreviewActivity preview = preview(home, to);
        click(preview, R.id.ivShare);
        choose("Send via Email");
        // "dana@example" is refused with a toast, and no log entry is written.
        answerMail("dana@example");
        assertEquals("Invalid Email Address", ShadowToast.getTextOfLatestToast());
        assertEquals(0, sendLog().size());

        click(preview, R.id.ivShare);
        choose("Send via Email");
        answerMail(to);
        waitFor(() -> "Email Sent Successfully".equals(ShadowToast.getTextOfLatestToast()));
        String html = (String) ((Map<?, ?>) mailsTo(to).get(0).getData().get("message")).get("html");
        // With PayPal set, the html carries a payment link whose email is URL encoded ("@" as
        // "%40") and whose amount is the estimate total, 110.00 USD.
        assertTrue(html.contains("email=pay%40example.com") && html.contains("amount_currency=USD&amount=110.00"));
    }

    @Test
    public void sendFromTheEditorFillsTheTemplateAndEmails() throws Exception {
        signUp("Ann");
        // As a premium member the rendered page has no "Powered by" watermark.
        Constants.INSTANCE.setIS_PREMIUM_MEMBER(true);
        HomeActivity home = openHome();
        grantStorage();
        String to = email();
        ActivityController<AddEstimateActivity> c = filledEditor(home, to);
        String number = c.get().getEstimate_number();
        click(c.get(), R.id.tvSend);
        String js = scripts(sendPage().getWvInvoicePreview());
        // In the editor's template the client name is single quoted and the number shows as
        // "Estimate No. : Estimate <number>".
        assertTrue(js.contains("'Dana'") && js.contains("Estimate No. : Estimate " + number) && js.contains("$ 110.00"));
        assertFalse(js.contains("Powered by"));

        choose("Send via Email");
        answerMail(null);
        waitFor(() -> "Email Sent Successfully".equals(ShadowToast.getTextOfLatestToast()));
        // Here the logged attachment is a "file:" URL, and the mail's attachment path is that same
        // URL.
        List<DocumentSnapshot> log = sendLog();
        assertEquals(number, log.get(0).getData().get("estimate_number"));
        String url = (String) log.get(0).getData().get("attachment");
        assertTrue(url, url.startsWith("file:"));
        Map<?, ?> message = (Map<?, ?>) mailsTo(to).get(0).getData().get("message");
        assertEquals(url, ((Map<?, ?>) ((List<?>) message.get("attachments")).get(0)).get("path"));
    }

    @Test
    public void aFailedUploadEndsTheLoadingWithTheErrorInThePreviewAndTheEditor() throws Exception {
        signUp("Ann");
        HomeActivity home = openHome();
        grantStorage();
        EstimatePreviewActivity preview = preview(home, "dana@example.com");
        String name = "Estimate " + preview.getEstimate().getEstimate_number();
        // failUploads is called after the preview is filled and before any share starts its
        // upload.
        failUploads();
        click(preview, R.id.ivShare);
        choose("Share as Text");
        assertUploadFailed(preview, name);
        // Clears the recorded toasts so the editor's failure is checked without the preview's
        // toast still present.
        ShadowToast.reset();
        AddEstimateActivity editor = filledEditor(home, "dana@example.com").get();
        click(editor, R.id.tvSend);
        choose("Share as Text Message");
        assertUploadFailed(editor, "Estimate " + editor.getEstimate_number());
    }

    @Test
    public void sendFromTheEditorSharesThePdfAndTheLink() throws Exception {
        signUp("Ann");
        HomeActivity home = openHome();
        grantStorage();
        AddEstimateActivity editor = filledEditor(home, "dana@example.com").get();
        click(editor, R.id.tvSend);
        // Without premium the editor's send page carries the watermark.
        assertTrue(scripts(sendPage().getWvInvoicePreview()).contains("Powered by"));
        choose("Share as PDF");
        // Share as PDF sends a file named "Estimate <number>.pdf" typed application/pdf.
        Intent pdf = shared(editor);
        assertEquals("application/pdf", pdf.getType());
        Uri stream = pdf.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("Estimate " + editor.getEstimate_number() + ".pdf", new File(stream.getPath()).getName());

        click(editor, R.id.tvSend);
        // Share as Text Message starts its chooser only later, so the test waits before reading a
        // plain text link beginning with "file:".
        choose("Share as Text Message");
        waitFor(() -> shadowOf(editor).peekNextStartedActivity() != null);
        Intent text = shared(editor);
        assertEquals("text/plain", text.getType());
        assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).startsWith("file:"));
    }
}
