/*
 * Checks whether a host is reachable, either once or as a repeating heartbeat on a Timer, and
 * counts failures in shared fields. pingHeartCheck replaces any running timer with one that calls
 * pingByInet every 2 s after a 1 s delay and reports each success to the callback. pingByInet and
 * ping report fail() and cancel the timer when the counter has reached 5 on entry. A run of
 * successive failures at 1, 3, 5, 7 and 9 s therefore triggers fail() at 11 s. ping uses the
 * system ping command instead and also requires Wi-Fi.
 */
package com.cyvizo.xlink.core.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.Timer;
import java.util.TimerTask;

public class PingUtil {
    private Timer timer;
    private PingCallback pingCallback;
    private int steps;
    private int success;
    private int failed;
    private boolean pingError;
    private String host;

    private Context context ;

    public PingUtil(Context context) {
        // A timer exists from construction, so stopHeartCheck works even before any heartbeat
        // starts.
        timer=new Timer();
        this.context=context;
    }

    public boolean pingOnceCheck(String host) {
        boolean result=pingByInet(host);
        System.out.println("pingOnceCheck = "+result);
        return result;
    }

    public String pingHeartCheck(String host, PingCallback pingCallback) {
        if(timer!=null){
            // A cancelled Timer cannot be reused, so a new one is made, and only one heartbeat
            // runs at a time. failed restarts at 0 for the new host.
            timer.cancel();
        }
        this.pingCallback=pingCallback;
        failed=0;
        timer=new Timer();
        timer.schedule(new HeartCheckTask(host),1000,2000);
        return "";
    }

    public String ping(String host) {
        try {
            if(isIgnorePingResult){
                // While results are ignored, the counter resets on every call and never reaches
                // the limit of 5.
                failed=0;
            }

            if (failed>=1){
                System.out.println("failed = " + failed);
            }
            if (!NetUtil.isWifiConnected(context)) {
                // pingCallback is used without a null check here. pingHeartCheck must have set it
                // first.
                pingCallback.fail();
                stopHeartCheck();
                return "";
            }
            // fail() is reported, but execution continues and this ping still runs.
            if (failed==5){
                if (pingCallback!=null) {
                    pingCallback.fail();
                    stopHeartCheck();
                }
            }
            this.host=host;
            String line = "";
            // -c 1 sends a single echo request, and -w 2 ends the run after at most 2 seconds.
            Process process = PingUtil.executeCmd("ping -c 1 -w 2 " + host, false);
            if (process == null) {
                pingError = true;
                return "";
            }
            BufferedReader successReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            BufferedReader errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            String tempLine;
            int status = process.waitFor();
            pingError = false;
            steps++;

            // Exit status 0 means a reply arrived, 1 means no reply, and any other value is an
            // error whose stderr is returned.
            if (status == 0) {
                int lineNum = 0;
                // 返回第二行输出
                while (true) {
                    tempLine = successReader.readLine();
                    // Stops at the second line of output, which for a reply is the per-packet
                    // line.
                    if (tempLine == null || lineNum == 1) {
                        line = tempLine + "\n";
                        break;
                    }
                    lineNum++;
                    success++;
                }
            } else if (status == 1) {
                failed++;
                line = "Request timed out\n";
            } else {
                pingError = true;
                while ((tempLine = errorReader.readLine()) != null) {
                    line += tempLine + "\n";
                }
                failed++;
            }

            process.destroy();
            return line;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    private boolean isIgnorePingResult;


    public boolean pingByInet(String host) {

        try {
            if(isIgnorePingResult){
                failed=0;
            }
            if (failed>=1){
                System.out.println("failed = " + failed);
            }
            if (failed==5){
                if (pingCallback!=null) {
                    pingCallback.fail();
                    stopHeartCheck();
                }
            }
            // Waits at most 2000 ms for a reply.
            boolean isReachable=InetAddress.getByName(host).isReachable(2000);
            if (!isReachable){
                failed++;
            }else {
                // A success resets the count, so only consecutive failures count toward 5.
                failed=0;
            }
            return isReachable;
        } catch (IOException e) {
            // An unknown host or I/O failure is rethrown unchecked. The TimerTask counts it as a
            // failed check.
            throw new RuntimeException(e);
        }
    }

    /**
     * With asRoot the command runs through "su -c". The plain form splits the string on
     * whitespace. Both return null when exec fails.
     */
    public static Process executeCmd(String command,
                                     boolean asRoot) {
        if (asRoot == true) {
            try {
                return Runtime.getRuntime().exec(
                        new String[] { "su", "-c", command });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                return Runtime.getRuntime().exec(command);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * This inner task updates the enclosing PingUtil's counter and uses its callback. It reports
     * only successes; fail() comes from pingByInet's count check.
     */
    class HeartCheckTask extends TimerTask {

        private String host;

        HeartCheckTask(String host){
            this.host=host;
        }
        @Override
        public void run() {
            boolean reachable;
            try {
                reachable = pingByInet(host);
            } catch (RuntimeException e) {
                e.printStackTrace();
                failed++;
                reachable = false;
            }
            if (reachable) {
                pingCallback.success();
            }
        }
    }

    public void stopHeartCheck(){
        // A check that is already running finishes its current call; no further runs are
        // scheduled.
        timer.cancel();
    }


    public interface PingCallback {
        void success();
        void fail();
    }

    /**
     * Takes effect on the next call of either probe.
     */
    public void setIgnorePingResult(boolean ignorePingResult) {
        isIgnorePingResult = ignorePingResult;
    }
}
