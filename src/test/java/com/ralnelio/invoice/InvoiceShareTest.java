/*
 * Tests the preview page and the four share actions reached from the preview's ivShare menu and
 * the editor's tvSend menu. As the tests use them, menu items 0 to 3 save the PDF, email it, share
 * the PDF file and share a text link. Both menus are driven through choose(int). Checks read the
 * JavaScript the WebView ran as recorded by ShadowRenderingWebView, the saved file in external
 * storage, the started intents and the mail documents in Firestore. readyEditor sets the profile,
 * client and line item the checks rely on.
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
import android.net.Uri;
import android.os.Environment;
import android.text.Html;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.ralnelio.invoice.global.BaseActivity;
import com.ralnelio.invoice.global.Constants;
import com.ralnelio.invoice.modals.Attachment;
import com.ralnelio.invoice.shadows.ShadowRenderingWebView;
import com.ralnelio.invoice.ui.AddInvoiceActivity;
import com.ralnelio.invoice.ui.InvoicePreviewActivity;
import com.ralnelio.invoice.ui.ShareMenuItemListener;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Preview, and the PDF, email, PDF share and text share from the preview's menu and the editor's tvSend. */
public class InvoiceShareTest extends InvoiceBase {

    /**
     * Unique per test because it is built from the uid, so mail checks can pick this test's
     * document out of the shared mail collection.
     */
    private String clientEmail;

    /**
     * An editor holding a client (with a mail address of this test's own) and two units of a 5.00 item;
     * the business has a PayPal address only when asked, as a new account has none.
     */
    private AddInvoiceActivity readyEditor(boolean paypal) {
        // Notes and terms appear on the page; subject and message go with the shared PDF.
        business("notes", "Thanks", "terms", "Pay in 7 days", "subject", "Your invoice", "message", "See attached");
        if (paypal) {
            business("paypal", "pay@example.com");
        }
        AddInvoiceActivity e = openEditor(new Intent(home, AddInvoiceActivity.class));
        clientEmail = "ann" + uid.toLowerCase().replaceAll("[^a-z]", "") + "@example.com";
        addClient("Ann Lee", clientEmail, false);
        // 2 units at 5 with no tax make a total of 10.00.
        addItem("Pen", "2", "5", "No Tax");
        return e;
    }

    private InvoicePreviewActivity preview(boolean paypal) {
        AddInvoiceActivity e = readyEditor(paypal);
        click(e, R.id.tvPreview);
        return next(e, InvoicePreviewActivity.class);
    }

    /** The scripts the page ran, with the app's \\uXXXX escapes read back. */
    private static String scripts(WebView web) {
        String all = String.join("\n", ((ShadowRenderingWebView) Shadow.extract(web)).getJavascriptCalls());
        Matcher m = Pattern.compile("\\\\u([0-9a-f]{4})").matcher(all);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            // quoteReplacement stops a decoded $ or backslash from being read by appendReplacement
            // as a group reference or escape.
            m.appendReplacement(out, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1), 16))));
        }
        return m.appendTail(out).toString();
    }

    private static void choose(int id) {
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The listener is called directly with the menu item of this id, without showing the menu.
        // idle then lets the chosen action run.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(id));
        idle();
    }

    private static File pdf() {
        // Where the PDF for invoice 0001 is expected after saving or sharing.
        return new File(Environment.getExternalStorageDirectory(), "Invoices/Invoice 0001.pdf");
    }

    private static Intent shared(BaseActivity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        // A chooser is unwrapped to the intent inside it, so callers check type and extras the
        // same way in both cases. The intent is also taken off the queue.
        return Intent.ACTION_CHOOSER.equals(i.getAction()) ? i.getParcelableExtra(Intent.EXTRA_INTENT) : i;
    }

    private void assertEmailed(BaseActivity a) {
        waitFor(() -> "Email Sent Successfully".equals(ShadowToast.getTextOfLatestToast()));
        // The per-user log must hold one send, with its recipient and invoice number.
        List<DocumentSnapshot> log = stored(FirebaseFirestore.getInstance().collection(Constants.SEND_EMAIL)
                .document(uid).collection("email"));
        assertEquals(1, log.size());
        assertEquals(clientEmail, log.get(0).getData().get("email_to"));
        assertEquals("0001", log.get(0).getData().get("invoice_number"));
        List<DocumentSnapshot> mails = stored(FirebaseFirestore.getInstance().collection(Constants.EMAIL));
        // The mail collection is shared, so only documents addressed to this test's client are
        // kept.
        mails.removeIf(d -> !clientEmail.equals(d.getData().get("to")));
        assertEquals(1, mails.size());
        Map<?, ?> message = (Map<?, ?>) mails.get(0).getData().get("message");
        // The subject comes from the business name, not from the profile's "subject" field, which
        // the PDF share uses.
        assertEquals("Invoice from Bob Shop", message.get("subject"));
        assertTrue(message.get("html").toString().contains("Invoice #0001"));
        // readyEditor(false) set no payment address, so the mail has no payment button.
        assertFalse(message.get("html").toString().contains("paypal_button"));
        Map<?, ?> attachment = (Map<?, ?>) ((List<?>) message.get("attachments")).get(0);
        assertEquals("Invoice 0001.pdf", attachment.get("filename"));
        assertTrue(attachment.get("path").toString().contains("Invoice 0001"));
        assertNull(a.getProgressDialog());
    }

    /** The text a single-quoted script literal between these parts gives as HTML, or null where the literal is broken. */
    private static String literal(List<String> scripts, String before, String after) {
        // The body matches runs of characters that are neither quote nor backslash, or backslash
        // pairs, so an escaped quote stays inside. For the script x = 'Don\'t'; with before "x = "
        // and after ";", the group is Don\'t, which becomes Don't. An unescaped quote ends the
        // literal early, the after part no longer follows, and the result is null.
        Pattern p = Pattern.compile(Pattern.quote(before) + "'((?:[^'\\\\]|\\\\.)*)'" + Pattern.quote(after));
        for (String script : scripts) {
            Matcher m = p.matcher(script);
            if (m.find()) {
                // Backslashes are removed first, then fromHtml turns entities back into text, so
                // escaped markup comes out as literal characters.
                return Html.fromHtml(m.group(1).replaceAll("\\\\(.)", "$1")).toString();
            }
        }
        return null;
    }

    /** Answers the address dialog with this address and returns the HTML of the mail stored for it. */
    private String mailed(String address) {
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ask.findViewById(R.id.input)).setText(address);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Email Sent Successfully".equals(ShadowToast.getTextOfLatestToast()));
        // Cleared so a later call waits for its own toast instead of passing on this one.
        ShadowToast.reset();
        List<DocumentSnapshot> mails = stored(FirebaseFirestore.getInstance().collection(Constants.EMAIL));
        mails.removeIf(d -> !address.equals(d.getData().get("to")));
        assertEquals(1, mails.size());
        return ((Map<?, ?>) mails.get(0).getData().get("message")).get("html").toString();
    }

    @Test
    public void previewFillsTheTemplateWithTheWatermarkForAFreeUser() {
        // The profile has a payment address, yet a free user's page leaves it out and carries the
        // "Powered by" watermark.
        InvoicePreviewActivity p = preview(true);
        String page = scripts(p.findViewById(R.id.wvInvoicePreview));
        // "$ 10.00" is the 2 × 5 total that readyEditor built.
        for (String part : new String[]{"Bob Shop", "Ann Lee", clientEmail, "Invoice 0001", "Pen", "$ 10.00",
                "Thanks", "Pay in 7 days", "Powered by"}) {
            assertTrue(part, page.contains(part));
        }
        assertFalse(page.contains("pay@example.com"));
        assertNull(p.getProgressDialog());
    }

    @Test
    public void previewOfAPremiumUserShowsTheChosenPaymentAndNoWatermark() {
        // A static flag in Constants marks the user as premium.
        Constants.INSTANCE.setIS_PREMIUM_MEMBER(true);
        AddInvoiceActivity e = readyEditor(true);
        ((android.widget.CheckBox) e.findViewById(R.id.cbPaypal)).setChecked(true);
        click(e, R.id.tvPreview);
        String page = scripts(next(e, InvoicePreviewActivity.class).findViewById(R.id.wvInvoicePreview));
        assertTrue(page.contains("pay@example.com"));
        assertFalse(page.contains("Powered by"));
    }

    @Test
    public void previewSavesEmailsAndSharesThePdfAndSharesTheLink() throws Exception {
        InvoicePreviewActivity p = preview(false);
        click(p, R.id.ivShare);
        choose(0);
        // Saving writes a file whose bytes begin with the PDF header.
        assertTrue(new String(Files.readAllBytes(pdf().toPath())).startsWith("%PDF"));
        AlertDialog saved = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("File saved successfully as Invoice 0001.pdf", shadowOf(saved).getMessage());
        // The dialog's positive button opens the saved file with a view intent.
        saved.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent open = shadowOf(p).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.fromFile(pdf()), open.getData());

        click(p, R.id.ivShare);
        choose(1);
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The address dialog starts filled with the invoice client's email.
        assertEquals(clientEmail, ((EditText) ask.findViewById(R.id.input)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEmailed(p);

        click(p, R.id.ivShare);
        choose(2);
        Intent pdf = shared(p);
        assertEquals("application/pdf", pdf.getType());
        // Subject and text come from the profile's "subject" and "message" fields.
        assertEquals("Your invoice", pdf.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("See attached", pdf.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.fromFile(pdf()), pdf.getParcelableExtra(Intent.EXTRA_STREAM));

        click(p, R.id.ivShare);
        choose(3);
        // The link only comes after an asynchronous upload, so the test waits for the share to
        // start.
        waitFor(() -> shadowOf(p).peekNextStartedActivity() != null);
        Intent link = shared(p);
        assertEquals("text/plain", link.getType());
        // The shared text is a URL whose file name names the invoice.
        assertTrue(new File(Uri.parse(link.getStringExtra(Intent.EXTRA_TEXT)).getPath()).getName().startsWith("Invoice 0001"));
        assertNull(p.getProgressDialog());
    }

    @Test
    public void editorSendMenuEmailsAndSharesThePdfAndTheLink() {
        AddInvoiceActivity e = readyEditor(false);
        click(e, R.id.tvSend);
        choose(1);
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEmailed(e);

        click(e, R.id.tvSend);
        choose(2);
        Intent pdf = shared(e);
        assertEquals("application/pdf", pdf.getType());
        assertEquals("Your invoice", pdf.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(Uri.fromFile(pdf()), pdf.getParcelableExtra(Intent.EXTRA_STREAM));

        click(e, R.id.tvSend);
        choose(3);
        waitFor(() -> shadowOf(e).peekNextStartedActivity() != null);
        Intent link = shared(e);
        assertEquals("text/plain", link.getType());
        // The space in the file name appears percent-encoded in the link.
        assertTrue(link.getStringExtra(Intent.EXTRA_TEXT).contains("Invoice%200001"));
        assertNull(e.getProgressDialog());
    }

    @Test
    public void aFailedUploadEndsTheLoadingWithTheErrorInThePreviewAndTheEditor() throws Exception {
        InvoicePreviewActivity p = preview(false);
        // Set before the link share, so its upload fails.
        failUploads();
        click(p, R.id.ivShare);
        choose(3);
        assertUploadFailed(p, "Invoice 0001");
        // Reset so the editor's failure is checked against its own toast.
        ShadowToast.reset();
        // The editor stays alive under the preview, and its tvSend menu takes the same path.
        click(editor.get(), R.id.tvSend);
        choose(3);
        assertUploadFailed(editor.get(), "Invoice 0001");
    }

    @Test
    public void aWrongAddressSendsNothing() {
        AddInvoiceActivity e = readyEditor(false);
        click(e, R.id.tvSend);
        choose(1);
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ask.findViewById(R.id.input)).setText("ann@example");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Nothing is awaited here, so idle lets the refusal run before the checks.
        idle();
        assertEquals("Invalid Email Address", ShadowToast.getTextOfLatestToast());
        assertTrue(stored(FirebaseFirestore.getInstance().collection(Constants.SEND_EMAIL).document(uid).collection("email")).isEmpty());
    }

    @Test
    public void editorSendPageShowsQuotesAndMarkupAsText() throws Exception {
        business("notes", "Don't forget", "terms", "It's <b>due</b>");
        AddInvoiceActivity e = openEditor(new Intent(home, AddInvoiceActivity.class));
        addClient("Ann O'Lee <i>", "ann@example.com", false);
        addItem("Kid's pen", "2", "5", "No Tax");
        // Added straight to the static list, without the attachment screen or an upload.
        AddInvoiceActivity.Companion.getSelectedAttachments().add(new Attachment("file:///receipt.png", "Bob's receipt"));
        click(e, R.id.tvSend);
        // The page built for sending lives in the popup listener's private WebView field, read
        // here by reflection.
        Field web = ShareMenuItemListener.class.getDeclaredField("wvInvoicePreview");
        web.setAccessible(true);
        List<String> page = ((ShadowRenderingWebView) Shadow.extract(web.get(
                shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener()))).getJavascriptCalls();
        // Each value holding quotes or markup must reach the page as a literal that keeps it as
        // text. A null result means a quote broke the literal.
        assertEquals("Ann O'Lee <i>", literal(page, "getElementById('clientName').innerHTML = ", ";})()"));
        assertEquals("Kid's pen", literal(page, "cell1.innerHTML = ", "; cell2"));
        assertEquals("Don't forget", literal(page, "getElementById('note').innerHTML = ", ";})()"));
        assertEquals("It's <b>due</b>", literal(page, "getElementById('terms').innerHTML = ", ";})()"));
        assertEquals("Bob's receipt", literal(page, "'0', ", ",'"));
    }

    @Test
    public void mailToASubdomainAddressCarriesAnEncodedPaymentLink() throws Exception {
        business("name", "Bob's & Co");
        InvoicePreviewActivity p = preview(true);
        // Form encoding: apostrophe is %27, ampersand %26, space + and @ %40. The date is encoded
        // the same way with URLEncoder.
        String link = "?name=Bob%27s+%26+Co&email=pay%40example.com&invoice_id=0001&invoice_date="
                + URLEncoder.encode(TODAY, "UTF-8") + "&";
        click(p, R.id.ivShare);
        choose(1);
        // Addresses with a subdomain pass the address check, and the mail carries the same link
        // whether it is sent from the preview or the editor.
        assertTrue(mailed("ann@mail.example.com").contains(link));
        click(editor.get(), R.id.tvSend);
        choose(1);
        assertTrue(mailed("ann@billing.example.org").contains(link));
    }
}
