// IScreenSaver.aidl
package com.cyvizo.xcs;

import com.cyvizo.xcs.IScreenSaverCallback;

// Served by MainService in the main process.
interface IScreenSaver {
    void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat,
            double aDouble, String aString);
    void callMainInterfaceMethod(String inputName, String method, String callbackId, String params);
    void registerCallback(IScreenSaverCallback callback);
    void unregisterCallback(IScreenSaverCallback callback);
    String getServerStatus();
    void requestFocus();
}
