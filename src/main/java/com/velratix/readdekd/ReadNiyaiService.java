/*
 * Runs a repeating timer while the service is started. On each tick it checks whether MainActivity
 * is the base of one of the app's tasks, then either launches it or sends it the lazy-update
 * broadcast. Bound clients reach the service instance through the inner binder.
 */
package com.velratix.readdekd;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ReadNiyaiService extends Service {

    private final IBinder mBinder = new mBinder();

    public Context ctx;
    private Timer timer;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @SuppressWarnings("deprecation")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Stored for the timer task, which runs on the Timer's own thread and builds its intent
        // from it.
        ctx = this;
        super.onStartCommand(intent, flags, startId);
        // Every call replaces the Timer, so a new interval takes effect at once.
        if (timer != null) timer.cancel();
        timer = new Timer();
        // The first tick and each later one come lazyUpdateInterval milliseconds apart. The
        // interval is read once per start.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Checks this app's running tasks for one whose base activity is MainActivity.
                if(!isActivityRunning(MainActivity.class)) {
                    // The component set below replaces the class given here, so the intent opens
                    // MainActivity. NEW_TASK is needed to start an activity from a service.
                    Intent intent = new Intent(ctx, ReadNiyaiService.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                    intent.setAction(Intent.ACTION_RUN);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setComponent(new ComponentName(getApplicationContext().getPackageName(), MainActivity.class.getName()));
                    startActivity(intent);
                }
                else {
                    sendBroadcast(MainActivity.getIntentLazyUpdate());
                }
            }
        }, MainActivity.lazyUpdateInterval, MainActivity.lazyUpdateInterval);
        // START_STICKY asks the system to recreate the service after it is killed. The intent is
        // never read, so a null one on restart does no harm.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Stops the timer so no tick runs after the service is destroyed.
        if (timer != null) timer.cancel();
        super.onDestroy();
    }

    @SuppressWarnings("deprecation")
    private boolean isActivityRunning(Class<?> activityClass) {
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

        // From API 21 this lists only the caller's own tasks, which is all that is asked here.
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);
        for (ActivityManager.RunningTaskInfo task : tasks) {
            if (new ComponentName(this, activityClass).equals(task.baseActivity))
                return true;
        }

        return false;
    }

    public class mBinder extends Binder {

        ReadNiyaiService getService() {
            return ReadNiyaiService.this;
        }
    }
}
