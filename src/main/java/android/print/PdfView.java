/*
 * Turns a WebView's content into a PDF by driving its PrintDocumentAdapter by hand in the order
 * the print framework uses: onStart, then onLayout, then onWrite from inside the layout callback,
 * then onFinish. The output file is opened only once layout has finished. The caller's Callback
 * hears the outcome through report, which hands it to the main thread as success with the absolute
 * path or as failure.
 */
package android.print;

import android.app.Activity;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;

/**
 * Writes what a WebView shows into a PDF file through the WebView's print adapter. It sits in
 * android.print because the adapter's layout and write callbacks can only be made from here.
 */
public class PdfView {

    /**
     * Each path through createWebPdfJob that gets an answer from the adapter ends in one report
     * call, so a finished job gets either success or failure on the UI thread.
     */
    public interface Callback {
        void success(String path);

        void failure();
    }

    public static void createWebPdfJob(final Activity activity, WebView webView, final File file, String fileName,
                                       final Callback callback) {
        final PrintDocumentAdapter adapter = webView.createPrintDocumentAdapter(fileName);
        PrintAttributes attributes = new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("pdf", "pdf", 600, 600))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .build();
        adapter.onStart();
        // Old attributes, cancellation signal and extras are all null, because this is the first
        // and only layout and it can't be cancelled.
        adapter.onLayout(null, attributes, null, new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                final ParcelFileDescriptor output;
                try {
                    // The parent folders are made first because opening with MODE_CREATE creates
                    // the file but not missing folders; the result of mkdirs is ignored, so a
                    // folder that can't be made shows up as the IOException below.
                    File folder = file.getParentFile();
                    if (folder != null) {
                        folder.mkdirs();
                    }
                    // Truncate clears any earlier file at this path before the adapter writes into
                    // it.
                    output = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE
                            | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
                } catch (IOException e) {
                    report(activity, callback, null);
                    return;
                }
                adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, output, new CancellationSignal(),
                        new PrintDocumentAdapter.WriteResultCallback() {
                            @Override
                            public void onWriteFinished(PageRange[] pages) {
                                // The descriptor is closed before onFinish and report, so the
                                // caller only gets the path once writing to the file has ended.
                                close(output);
                                adapter.onFinish();
                                report(activity, callback, file.getAbsolutePath());
                            }

                            @Override
                            public void onWriteFailed(CharSequence error) {
                                close(output);
                                adapter.onFinish();
                                report(activity, callback, null);
                            }
                        });
            }

            @Override
            public void onLayoutFailed(CharSequence error) {
                adapter.onFinish();
                report(activity, callback, null);
            }
        }, null);
    }

    /**
     * A failed close is ignored and does not turn a finished write into a failure.
     */
    private static void close(ParcelFileDescriptor output) {
        try {
            output.close();
        } catch (IOException ignored) {
        }
    }

    // The callers update their screens, so the result is handed over on the main thread.
    private static void report(Activity activity, final Callback callback, final String path) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (path != null) {
                    callback.success(path);
                } else {
                    callback.failure();
                }
            }
        });
    }
}
