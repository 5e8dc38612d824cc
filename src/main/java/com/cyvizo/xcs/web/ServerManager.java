/*
 * Client-side controller for LiveService, owned by an Activity: it binds the service to start the
 * server and hands the resulting port to a Callback. The static onServer* methods run on the
 * service side and send package-scoped broadcasts carrying a command code and an optional message.
 * onReceive acts only on the start code and parses the message as the port. register() has to run
 * before the server starts, or its start broadcast goes unheard. stopServer and unRegister undo
 * binding and registration.
 */
package com.cyvizo.xcs.web;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.cyvizo.xcs.util.PortUtil;

public class ServerManager extends BroadcastReceiver {
    private static final String ACTION = "com.yanzhenjie.andserver.receiver";
    private static final String CMD_KEY = "CMD_KEY";
    private static final String MESSAGE_KEY = "MESSAGE_KEY";

    /**
     * Command codes sent under CMD_KEY. The value 0 is read back when the extra is missing, and it
     * matches none of these codes.
     */
    private static final int CMD_VALUE_START = 1;
    private static final int CMD_VALUE_ERROR = 2;
    private static final int CMD_VALUE_STOP = 4;

    private Activity mActivity;
    /**
     * True only between a bindService issued by startServer and the matching unbindService.
     */
    private boolean mBound;

    private Intent mService;
    private Callback callback;

    public ServerManager(Activity activity, Callback callback) {
        mActivity = activity;
        // Explicit intent for LiveService, reused for both binding and unbinding.
        mService = new Intent(activity, LiveService.class);
        this.callback = callback;
    }

    public static void onServerStart(Context context, String message) {
        sendBroadcast(context, CMD_VALUE_START, message);
    }

    public static void onServerError(Context context, String message) {
        sendBroadcast(context, CMD_VALUE_ERROR, message);
    }

    public static void onServerStop(Context context) {
        sendBroadcast(context, CMD_VALUE_STOP);
    }

    private static void sendBroadcast(Context context, int cmd) {
        sendBroadcast(context, cmd, null);
    }

    private static void sendBroadcast(Context context, int cmd, String message) {
        Intent intent = new Intent(ACTION);
        // setPackage limits delivery to receivers inside this app.
        intent.setPackage(context.getPackageName());
        intent.putExtra(CMD_KEY, cmd);
        // The message is null for a stop, and getStringExtra later returns null for it.
        intent.putExtra(MESSAGE_KEY, message);
        context.sendBroadcast(intent);
    }

    public void register() {
        IntentFilter filter = new IntentFilter(ACTION);
        // RECEIVER_NOT_EXPORTED stops other apps from delivering broadcasts to this receiver.
        mActivity.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    public void unRegister() {
        mActivity.unregisterReceiver(this);
    }

    public void startServer() {
        new Thread(()->{
            // The port probe runs off the UI thread. Both outcomes are posted back to the main
            // thread through the decor view. The literal port matches LiveService.webPort.
            if(PortUtil.INSTANCE.isPortAvaliable(12332)){
                mActivity.getWindow().getDecorView().post(()->{
                    mActivity.bindService(mService, conn, Context.BIND_AUTO_CREATE);
                    mBound = true;
                });
            }else{
                mActivity.getWindow().getDecorView().post(()->{
                    if(callback!=null){
                        // The port is already taken, so it is reported directly without binding,
                        // and mBound stays false.
                        callback.start(12332);
                    }
                });
            }
        }).start();

    }

    /**
     * Unbinds only if startServer actually bound the service. When the port was already taken, no
     * binding exists.
     */
    public void stopServer() {
        if (mBound) {
            mActivity.unbindService(conn);
            mBound = false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!ACTION.equals(action)) return;
        int cmd = intent.getIntExtra(CMD_KEY, 0);
        if (cmd == CMD_VALUE_START) {
            String port = intent.getStringExtra(MESSAGE_KEY);
            if(callback!=null){
                // The port comes from the start broadcast's message. A null or non-numeric message
                // makes parseInt throw NumberFormatException.
                callback.start(Integer.parseInt(port));
            }
        }
    }

    /**
     * These callbacks only log. The binding itself is what keeps LiveService running.
     */
    private ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            System.out.println("onServiceConnected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    public interface Callback {
        void start(int port);
    }

}
