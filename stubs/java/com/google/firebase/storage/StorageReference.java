// Stand-in for com.google.firebase.storage.StorageReference (Cloud Storage for Firebase): a path in
// the local folder of the FirebaseStorage stand-in; its download URL is the stored file's URI.
package com.google.firebase.storage;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

import java.io.File;

public class StorageReference {
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String pathString) {
        StringBuilder full = new StringBuilder(path);
        for (String segment : pathString.split("/")) {
            if (!segment.isEmpty()) {
                full.append(full.length() == 0 ? "" : "/").append(segment);
            }
        }
        return new StorageReference(full.toString());
    }

    /** Copies the file on the main looper, after the caller has added its listeners. */
    public UploadTask putFile(Uri uri) {
        UploadTask task = new UploadTask(uri, file());
        new Handler(Looper.getMainLooper()).post(task::run);
        return task;
    }

    public Task<Uri> getDownloadUrl() {
        File file = file();
        return file.isFile() ? Tasks.forResult(Uri.fromFile(file))
                : Tasks.forException(new FirebaseException("Object does not exist at location: " + path));
    }

    private File file() {
        return new File(FirebaseStorage.folder(), path);
    }
}
