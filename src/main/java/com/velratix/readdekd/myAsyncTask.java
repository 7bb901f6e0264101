/*
 * Controls when AsyncTasks start. run() starts a task at once unless memory is low or the pool
 * rejects it; in either case the task goes to the front of a static pending list. runPendingTasks
 * later starts pending tasks from the head while memory and the working limit allow. The pending
 * and working lists are shared by every task. A pending task whose tag differs from
 * MainActivity.curViewTag is dropped when it is reached.
 */
package com.velratix.readdekd;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

class myAsyncTask extends AsyncTask<Void, Void, Void> {
    /**
     * Only ever lowered: after a rejection it becomes the number of tasks then recorded as
     * working.
     */
    private static int maxWorkingThread = 100;
    private static final float LOW_MEMORY_THRESHOLD_PERCENT = 10;
    static boolean onLowMem = false;
    static ArrayList<myAsyncTask> threadPending = new ArrayList<>();
    static ArrayList<myAsyncTask> threadWorking = new ArrayList<>();
    /**
     * Null means the task may run under any view.
     */
    public String tag = null;

    @SuppressLint("NewApi")
    @Override
    protected Void doInBackground(Void... voids) {
        return null;
    }
    @SuppressLint("NewApi")
    private void _run() throws RejectedExecutionException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            execute();
        updateMemStatus();
    }

    void run() {
        run(true);
    }

    private void run(boolean highPriority) {
        // A task starts at most once; running or finished tasks are ignored.
        if (this.getStatus() != AsyncTask.Status.FINISHED && this.getStatus() != AsyncTask.Status.RUNNING) {
            if (highPriority) {
                if (onLowMem) {
                    // Low memory defers even high-priority tasks, placing them at the head of the
                    // list.
                    threadPending.add(0, this);
                } else {
                    try {
                        _run();
                        threadWorking.add(this);
                    } catch (RejectedExecutionException e) {
                        threadPending.add(0, this);
                        e.printStackTrace();
                    }
                }
            } else {
                threadPending.add(this);
            }
        }
    }

    static void runPendingTasks() {
        boolean aDone = true;
        updateMemStatus();
        // Stops on low memory, a rejection, the working limit or an empty list; memory is checked
        // again after each start.
        while (!onLowMem && aDone && (threadWorking.size() < maxWorkingThread) && (threadPending.size() > 0)) {
            myAsyncTask tk = threadPending.get(0);
            // Tasks tagged for another view are removed without running.
            if (tk != null && (tk.tag == null || MainActivity.curViewTag.equals(tk.tag)))
            switch (tk.getStatus()) {
                case PENDING:
                    try {
                        tk._run();
                        threadWorking.add(threadPending.remove(0));
                        aDone = true;
                    } catch (RejectedExecutionException e) {
                        aDone = false;
                        // The limit becomes the current working count, so later calls start
                        // nothing until that count drops below it.
                        if (maxWorkingThread > threadWorking.size()) maxWorkingThread = threadWorking.size();
                    }
                    break;
                case RUNNING:
                case FINISHED:
                default:
                    // Tasks already running or finished are removed without being started again.
                    threadPending.remove(0);
                    break;
            } else threadPending.remove(0);
        }
    }

    private static void updateMemStatus() {
        long maxMem = Runtime.getRuntime().maxMemory();
        long usedMem = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
        // Low when free heap is 10% or less of the max; e.g. 460 MB in use of 512 MB leaves
        // about 10.2%, just above the threshold.
        float nRate = (1 - (((float)usedMem)/maxMem))*100;
        onLowMem = nRate <= LOW_MEMORY_THRESHOLD_PERCENT;
    }

}
