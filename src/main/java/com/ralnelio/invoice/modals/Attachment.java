/*
 * Holds an attachment's path and name as a pair of strings, set once through the constructor and
 * read back through two getters.
 */
package com.ralnelio.invoice.modals;

public class Attachment {

    String attachmentPath;
    String attchmentName;


    public Attachment() {

    }


    public Attachment(String attachmentPath, String attchmentName) {
        this.attachmentPath = attachmentPath;
        this.attchmentName = attchmentName;
    }

    public String getAttachmentPath() {
        return attachmentPath;
    }

    public String getAttchmentName() {
        return attchmentName;
    }
}
