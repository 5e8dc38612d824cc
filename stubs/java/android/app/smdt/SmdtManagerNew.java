package android.app.smdt;

import android.content.Context;

/**
 * STAND-IN for the vendor board SDK class android.app.smdt.SmdtManagerNew, which exists only in the
 * system image of the vendor's kiosk boards and can't be had. It answers as a board that is not the
 * vendor's: the factory company is "" and the display, location, network and Bluetooth setters do
 * nothing and answer -1 (not done). Only the members the app calls are here.
 */
public class SmdtManagerNew {
    private static SmdtManagerNew instance;

    private SmdtManagerNew() {
    }

    public static synchronized SmdtManagerNew getInstance(Context context) {
        if (instance == null) {
            instance = new SmdtManagerNew();
        }
        return instance;
    }

    public String info_getFactoryCompany() {
        return "";
    }

    public int disp_setStatusBar(boolean enable) {
        return -1;
    }

    public int disp_setNavigationBar(boolean enable) {
        return -1;
    }

    public int disp_setGestureBar(boolean enable) {
        return -1;
    }

    public int disp_setStatusBarDrag(boolean enable) {
        return -1;
    }

    public int sys_setLocation(int mode) {
        return -1;
    }

    public int net_setNetWork(String iface, boolean enable) {
        return -1;
    }

    public int sys_setBluetooth(boolean enable) {
        return -1;
    }
}
