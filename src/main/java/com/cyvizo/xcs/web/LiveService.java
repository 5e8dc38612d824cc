/*
 * Runs an embedded HTTP server on the loopback address inside an Android service and reports its
 * lifecycle to ServerManager through broadcasts. Binding the service starts a background check of
 * the fixed port. If the port is free, the server is built and its startup is posted to the
 * main-thread handler. If the port is taken, a start broadcast with the same port is sent anyway,
 * so the client still learns which port to use. Destroying the service shuts the server down.
 */
package com.cyvizo.xcs.web;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.cyvizo.xcs.util.PortUtil;
import com.yanzhenjie.andserver.AndServer;
import com.yanzhenjie.andserver.Server;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

public class LiveService extends Service {
    /**
     * ServerManager checks the same literal port, so changing only one of the two makes their port
     * checks disagree.
     */
    private int webPort = 12332;
    /**
     * Resolved once when the class loads. A literal IP address needs no name lookup, and any
     * failure surfaces as IllegalStateException from loopback().
     */
    private static final InetAddress LOOPBACK = loopback();
    private Server mServer;
    /**
     * Handler() binds to the looper of the thread that constructs the service, which for a Service
     * is the main thread, so all posted work runs there.
     */
    private Handler handler = new Handler();

    /**
     * Builds the server before posting startup, so mServer is already set when startServer runs.
     * The listener turns start, stop and error events into broadcasts, with the port sent as a
     * string.
     */
    private void startWebServer(final int port) {
        mServer = AndServer.webServer(this)
                .inetAddress(LOOPBACK)// 只在本机回环地址上监听
                .port(port)// 端口
                .timeout(10, TimeUnit.SECONDS)//超时时间
                .listener(new Server.ServerListener() {// 监听服务器的运行状态。
                    @Override
                    public void onStarted() {
                        try {
                            ServerManager.onServerStart(LiveService.this, port + "");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // 服务器开启。
                    }

                    @Override
                    public void onStopped() {
                        ServerManager.onServerStop(LiveService.this);
                        // 服务器停止。
                    }

                    @Override
                    public void onException(Exception e) {
                        e.printStackTrace();
                        ServerManager.onServerError(LiveService.this, e.getMessage());
                        // 服务器异常。
                    }
                }).build();
        // Startup is deferred to a later main-thread message rather than run inline.
        handler.post(()->{
            startServer();
        });

    }

    private static InetAddress loopback() {
        try {
            return InetAddress.getByName("127.0.0.1");
        } catch (UnknownHostException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onDestroy() {
        stopServer();
        super.onDestroy();
    }

    private void startServer() {
        if (mServer != null) {
            mServer.startup();
        }
    }
    private void stopServer() {
        if (mServer != null) {
            mServer.shutdown();
        }
    }

    @Override
    public void onCreate() {

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The port probe may block, so it runs off the main thread; only building the server is
        // posted back to the handler.
        new Thread(()->{
            if(PortUtil.INSTANCE.isPortAvaliable(webPort)){
                handler.post(()->{startWebServer(webPort);});
            }else{
                try {
                    // The port is already in use, so a start is reported with the same port and
                    // the callback still receives 12332.
                    ServerManager.onServerStart(LiveService.this, webPort + "");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                System.out.println("port 已经被占用");
            }
        }).start();


        // A null binder means clients get no interface; the binding only keeps the service alive.
        return null;
    }
}
