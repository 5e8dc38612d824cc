// IScreenSaverCallback.aidl
package com.cyvizo.xcs;

// Replies from the main process to a client window (editor, screen saver).
interface IScreenSaverCallback {
    void onReply(String reply, String callbackId, String res);
    // Replies over 64 KB: replyFilePath names a file holding the result.
    void onReplyUri(String reply, String callbackId, String replyFilePath);
}
