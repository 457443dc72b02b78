// Stand-in for com.google.firebase.storage.UploadTask (Cloud Storage for Firebase): copies a file
// (file:// or, through the application's ContentResolver, content://) into the local folder of
// the FirebaseStorage stand-in, reporting progress per 64 KiB.
package com.google.firebase.storage;

import android.app.ActivityThread;
import android.app.Application;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {
    private static final int CHUNK = 64 * 1024;

    /**
     * This snapshot holds only the two byte counts. It lacks Firebase's metadata, storage
     * reference and upload session URI.
     */
    public class TaskSnapshot {
        private final long bytesTransferred;
        private final long totalByteCount;

        TaskSnapshot(long bytesTransferred, long totalByteCount) {
            this.bytesTransferred = bytesTransferred;
            this.totalByteCount = totalByteCount;
        }

        public long getBytesTransferred() {
            return bytesTransferred;
        }

        public long getTotalByteCount() {
            return totalByteCount;
        }
    }

    private final Uri uri;
    private final File target;

    UploadTask(Uri uri, File target) {
        this.uri = uri;
        this.target = target;
    }

    void run() {
        try {
            // The whole source is read into memory before any byte is written. The copy then runs
            // on the thread that calls run, rather than in the background as Firebase uploads do.
            byte[] bytes = read();
            target.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(target)) {
                int done = 0;
                do {
                    int n = Math.min(CHUNK, bytes.length - done);
                    out.write(bytes, done, n);
                    done += n;
                    progress(new TaskSnapshot(done, bytes.length));
                } while (done < bytes.length);
            }
            source.setResult(new TaskSnapshot(bytes.length, bytes.length));
        } catch (Exception e) {
            // A failure reaches listeners as the raw exception, where Firebase reports a
            // StorageException.
            source.setException(e);
        }
    }

    private byte[] read() throws IOException {
        InputStream in;
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            in = new FileInputStream(uri.getPath());
        } else {
            Application application = ActivityThread.currentApplication();
            if (application == null) {
                throw new IOException("No application to read " + uri);
            }
            in = application.getContentResolver().openInputStream(uri);
            if (in == null) {
                throw new FileNotFoundException(uri.toString());
            }
        }
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[CHUNK];
            for (int n; (n = input.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
