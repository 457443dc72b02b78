// Stand-in for the page renderer of android.webkit.WebView, which Robolectric lacks: a Robolectric
// shadow (registered in src/test/resources/robolectric.properties) that, after a page (not a
// javascript: URL) is loaded, calls the WebViewClient's onPageStarted and onPageFinished on the
// main looper; keeps every script the app runs (loadUrl("javascript:...") and evaluateJavascript)
// in getJavascriptCalls(); and gives a print adapter that writes a small real one-page PDF
// naming the document and the page.
package com.ralnelio.invoice.shadows;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@Implements(WebView.class)
public class ShadowRenderingWebView extends ShadowWebView {
    private static final String JAVASCRIPT = "javascript:";

    @RealObject
    private WebView webView;
    private final List<String> javascriptCalls = new ArrayList<>();
    private String pageUrl;

    /** The scripts run against the page so far, in order, without the "javascript:" prefix. */
    public List<String> getJavascriptCalls() {
        return new ArrayList<>(javascriptCalls);
    }

    @Implementation
    @Override
    protected void loadUrl(String url) {
        loadUrl(url, null);
    }

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        super.loadUrl(url, additionalHttpHeaders);
        if (url.startsWith(JAVASCRIPT)) {
            javascriptCalls.add(url.substring(JAVASCRIPT.length()));
        } else {
            pageLoaded(url);
        }
    }

    @Implementation
    @Override
    protected void loadData(String data, String mimeType, String encoding) {
        super.loadData(data, mimeType, encoding);
        pageLoaded("data:" + mimeType + "," + data);
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
        super.evaluateJavascript(script, resultCallback);
        javascriptCalls.add(script);
    }

    @Implementation
    protected PrintDocumentAdapter createPrintDocumentAdapter(String documentName) {
        // Unlike WebView, whose adapter prints the rendered page, this adapter never sees the page
        // content. If no page has loaded yet, pageUrl is null and is printed as the text null.
        return new PdfAdapter(documentName, pageUrl);
    }

    private void pageLoaded(String url) {
        pageUrl = url;
        // Nothing is fetched or rendered, and the two callbacks fire back to back with a null
        // favicon. Scripts passed as javascript: URLs are only recorded and never run.
        new Handler(Looper.getMainLooper()).post(() -> {
            WebViewClient client = getWebViewClient();
            if (client != null) {
                client.onPageStarted(webView, url, null);
                client.onPageFinished(webView, url);
            }
        });
    }

    private static final class PdfAdapter extends PrintDocumentAdapter {
        private final String name;
        private final String url;

        PdfAdapter(String name, String url) {
            this.name = name;
            this.url = url;
        }

        @Override
        public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                             CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
            if (cancellationSignal != null && cancellationSignal.isCanceled()) {
                callback.onLayoutCancelled();
                return;
            }
            // The layout always claims a single page and reports it as changed, whatever
            // attributes are given.
            callback.onLayoutFinished(new PrintDocumentInfo.Builder(name)
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(1).build(), true);
        }

        @Override
        public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                            CancellationSignal cancellationSignal, WriteResultCallback callback) {
            if (cancellationSignal != null && cancellationSignal.isCanceled()) {
                callback.onWriteCancelled();
                return;
            }
            try {
                // Not closed: the descriptor belongs to the caller, who closes it.
                new FileOutputStream(destination.getFileDescriptor()).write(pdf(name, url));
                // The requested page ranges are ignored. The whole one-page file is written and
                // reported as all pages.
                callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
            } catch (IOException e) {
                callback.onWriteFailed(e.getMessage());
            }
        }

        /** A one-page PDF 1.4 file showing the lines in Helvetica. */
        static byte[] pdf(String... lines) {
            StringBuilder text = new StringBuilder("BT /F1 14 Tf 72 720 Td 18 TL");
            for (String line : lines) {
                text.append(" (").append(escape(line)).append(") '");
            }
            text.append(" ET");
            String[] objects = {
                    "<< /Type /Catalog /Pages 2 0 R >>",
                    "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                    "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R"
                            + " /Resources << /Font << /F1 5 0 R >> >> >>",
                    "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
                    "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
            };
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
            write(out, "%PDF-1.4\n");
            for (int i = 0; i < objects.length; i++) {
                xref.append(String.format("%010d 00000 n \n", out.size()));
                write(out, (i + 1) + " 0 obj\n" + objects[i] + "\nendobj\n");
            }
            int xrefOffset = out.size();
            write(out, xref + "trailer\n<< /Size " + (objects.length + 1) + " /Root 1 0 R >>\nstartxref\n"
                    + xrefOffset + "\n%%EOF\n");
            return out.toByteArray();
        }

        private static String escape(String s) {
            StringBuilder b = new StringBuilder();
            for (char c : String.valueOf(s).toCharArray()) {
                if (c == '(' || c == ')' || c == '\\') {
                    b.append('\\');
                }
                b.append(c >= 32 && c < 127 ? c : '?');
            }
            return b.toString();
        }

        private static void write(ByteArrayOutputStream out, String s) {
            byte[] bytes = s.getBytes(StandardCharsets.ISO_8859_1);
            out.write(bytes, 0, bytes.length);
        }
    }
}
