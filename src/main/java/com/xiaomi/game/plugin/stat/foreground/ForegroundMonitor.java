/*
 * Measures how long the host app stays in the foreground and reports each interval. The
 * constructor queues a bind task and then a check task on a single-thread executor, so they run in
 * that order. It also starts a timer that polls the foreground package. On each move into or out
 * of the app's own package, the poll task flips isForeground and resets foregroundStartTime. When
 * the app leaves the foreground, it passes the elapsed milliseconds to reportDuration, which
 * queues a report task on the same executor.
 */
package com.xiaomi.game.plugin.stat.foreground;

import android.app.ActivityManager;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Build;
import android.text.TextUtils;

import com.xiaomi.game.plugin.stat.MiGamePluginStatConfig;
import com.xiaomi.gamecenter.sdk.SdkEnvironment;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ForegroundMonitor {
    /**
     * A single thread keeps the bind, check and report tasks in the order they were submitted.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private Timer timer = null;
    private boolean isForeground = false;
    private long foregroundStartTime;
    
    Object lock = new Object();
    
    
    
    private String packageName=null;
    
    ServiceConnection serviceConnection = new StatServiceConnection(this);
    
    com.xiaomi.remote.stat.service.StatReporter reporter;

    public ForegroundMonitor(MiGamePluginStatConfig config) {
        this.config = config;
        if (this.config.isStatEnabled()
                && this.config != null) {
            String packageName = config.getContext().getPackageName();
            if (!TextUtils.isEmpty(packageName)
                    && !TextUtils.equals(packageName, "com.xiaomi.gamecenter")
                    && !SdkEnvironment.isStatDisabled(config.getContext())) {
                executor.execute(new BindServiceTask(this));
            }
        }
		
		scheduleCheck();

        String packageName2 = config.getContext().getPackageName();
        // The timer starts only for a non-empty package other than the excluded one, and only
        // once, because timer must still be null.
        if (!TextUtils.isEmpty(packageName2)
                && !TextUtils.equals(packageName2, "com.xiaomi.gamecenter")
                && timer == null) {
            // This sets a baseline; the first poll that sees the app in front resets it.
            foregroundStartTime = System.currentTimeMillis();
            timer = new Timer();
            // polls the foreground package once per second
            timer.schedule(new ForegroundPollTask(), 0, 1000);
            timer.purge();

        }
    }
	
	private synchronized void scheduleCheck() {
        executor.execute(new StatCheckTask(this));
    }
	
	private String getTopActivityPackage() {
        try {
            if (config.getContext() != null) {
                ActivityManager activityManager = (ActivityManager) config.getContext().getSystemService(
                        Context.ACTIVITY_SERVICE);
                // Only the topmost task is requested; null is returned when the list is empty or
                // the call throws.
                List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(1);
                if (runningTaskInfos != null && runningTaskInfos.size() > 0) {
                    return runningTaskInfos.get(0).topActivity.getPackageName();
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return null;
    }

    public final String getForegroundPackage() {
        String foregroundPackage = null;
        // Usage stats are read only when running tasks cannot be read and the platform is Lollipop
        // or newer; otherwise the running-tasks list is used.
        if (!SdkEnvironment.canReadRunningTasks(config.getContext().getApplicationContext())
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            com.xiaomi.game.plugin.stat.foreground.usage.UsageStatsReader reader = com.xiaomi.game.plugin.stat.foreground.usage.UsageStatsReader
                    .getInstance();
            foregroundPackage = reader.getForegroundPackageName();
        } else {
            foregroundPackage = getTopActivityPackage();
        }
        return foregroundPackage;
    }



    public final void reportDuration(long duration) {
        if(config != null && !SdkEnvironment.isStatDisabled(this.config.getContext())) {
            executor.execute(new ReportDurationTask(this, duration));
        }
    }
	
    MiGamePluginStatConfig config;

    final class ForegroundPollTask extends TimerTask {
        @Override
        public final void run() {
            // The own package name is fetched on the first poll and reused by later polls.
            if (TextUtils.isEmpty(packageName)) {
                packageName = config.getContext()
                        .getPackageName();

            }
            String displayedPkg = getForegroundPackage();
            // An unreadable foreground package leaves the state untouched, so a failed read does
            // not end the current interval.
            if (TextUtils.isEmpty(displayedPkg)) {
                return;
            }
            if (!isForeground && packageName.equals(displayedPkg)) {
                foregroundStartTime = System.currentTimeMillis();
                isForeground = true;
            } else if (isForeground && !packageName.equals(displayedPkg)) {
                // For example, entering at 10000 ms and a poll that sees another app at 25000 ms
                // reports 15000 ms, and the start time is reset to 25000.
                long duration = System.currentTimeMillis() - foregroundStartTime;
                foregroundStartTime = System.currentTimeMillis();
                isForeground = false;
                reportDuration(duration);
            }
        }
    }
}
