/*
 * Periodic data refresh driven by static state shared across the app. startRefreshTimer schedules
 * a task every 60 seconds, starting at once. Each tick starts three loader threads, for sites,
 * maps and devices, and then waits for flagOne, flagTwo and flagThree to be filled in. Only when
 * all three are true within the wait does it send a local "refreshDashboard" broadcast.
 * refreshEnabled must be true before the call, or nothing is scheduled.
 */
package app.monitor;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Timer;
import java.util.TimerTask;

public class RefreshTimer {

    /**
     * Non-null once started, so later calls to startRefreshTimer do not stack a second timer.
     */
    public static Timer refreshTimer = null;

    public static boolean refreshEnabled = false;

    /**
     * null means "not reported yet". SiteListTask writes flagOne, and the waiting loop below reads
     * all three.
     */
    public static volatile Boolean flagOne = null;
    public static volatile Boolean flagTwo = null;
    public static volatile Boolean flagThree = null;

    public static void startRefreshTimer(final Context context) {
        if(refreshTimer == null && refreshEnabled) {
            refreshTimer = new Timer();

            refreshTimer.schedule(new TimerTask() {
                @Override
                public void run() {

                    // The wait runs on its own thread, so it does not hold the Timer's single
                    // background thread for up to 10 seconds.
                    new Thread(new Runnable(){
                        public void run() {

                            // Reset before the loaders start, so a result from the previous tick
                            // is not taken for this one.
                            flagOne = null;
                            flagTwo = null;
                            flagThree = null;

                            String ip = AppState.serverIp;
                            String port = AppState.serverPort;
                            String account = AppState.account;

                            // Each loader gets the address, port and account read just above, so
                            // all three use the same values for this tick.
                            new Thread(new SiteListTask(account, context, ip, port)).start();
                            new Thread(new MapListLoader(account, context, ip, port)).start();
                            new Thread(new DeviceListLoader(account, context, ip, port)).start();

                            int retries = 0;
                            // Waits up to about 10 seconds, polling once a second, for all three
                            // loaders to report.
                            while(retries < 10 && (RefreshTimer.flagOne == null || RefreshTimer.flagTwo == null || RefreshTimer.flagThree == null)) {
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.getStackTrace();
                                }
                                retries++;
                            }

                            // Any flag still null after the wait, or any flag false, ends the tick
                            // without a broadcast.
                            if(RefreshTimer.flagOne != null && RefreshTimer.flagTwo != null && RefreshTimer.flagThree != null) {
                                if(RefreshTimer.flagOne && RefreshTimer.flagTwo && RefreshTimer.flagThree) {
                                    // Delivered only to receivers registered for
                                    // "refreshDashboard" with LocalBroadcastManager in this
                                    // process.
                                    Intent serviceIntent = new Intent("refreshDashboard");
                                    LocalBroadcastManager.getInstance(context).sendBroadcast(serviceIntent);
                                }
                            }
                        }
                    }).start();
                }
            }, 0,60000);
        }
    }

}
