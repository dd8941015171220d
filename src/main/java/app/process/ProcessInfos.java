package app.process;

import checks.NullChecks;
import collections.CollectionUtils;
import compat.ProcessNameReader;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Process;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Class that retrieves information about the running processes of the app.
 */
public final class ProcessInfos {
    /**
     * The single shared instance; the private constructor below means no other instance can be
     * created.
     */
    public static final ProcessInfos INSTANCE = new ProcessInfos();

    private ProcessInfos() {}

    private ProcessInfo create(String procName, int pid, int importance, boolean isCurrent) {
        return new ProcessInfo(procName, pid, importance, isCurrent);
    }

    /**
     * Returns a list of ProcessInfo objects for the processes running under the app's uid.
     * @param context any context
     * @return a list of ProcessInfo objects for the app's processes.
     */
    public List getRunningProcesses(Context context) {
        NullChecks.checkNotNullParameter(context, "context");
        // Only entries with this uid are kept, so the result lists this app's processes and never
        // those of other apps.
        int myUid = context.getApplicationInfo().uid;
        // This is the application's default process name, so it is used to set the isCurrent flag
        // on the entries.
        String processName = context.getApplicationInfo().processName;
        Object systemService = context.getSystemService("activity");
        // If the service is missing or has another type, no process list is read and the method
        // returns an empty list.
        ActivityManager activityManager = systemService instanceof ActivityManager ? (ActivityManager) systemService : null;
        List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfos = activityManager != null ? activityManager.getRunningAppProcesses() : null;
        // getRunningAppProcesses may return null, so the method never hands null to its caller.
        if (runningAppProcessInfos == null) {
            runningAppProcessInfos = CollectionUtils.emptyList();
        }
        Iterable<ActivityManager.RunningAppProcessInfo> runningAppProcessInfos2 = CollectionUtils.filterNotNull(runningAppProcessInfos);
        Collection collection = (Collection)(new ArrayList());
        Iterator iterator = runningAppProcessInfos2.iterator();
        while(iterator.hasNext()) {
            Object element = iterator.next();
            ActivityManager.RunningAppProcessInfo info = (ActivityManager.RunningAppProcessInfo)element;
            if (info.uid == myUid) {
                collection.add(element);
            }
        }
        Iterable sameUidProcesses = (List)collection;
        collection = (Collection)(new ArrayList(CollectionUtils.collectionSizeOrDefault((List) sameUidProcesses, 10)));
        for (Object item : sameUidProcesses) {
            ActivityManager.RunningAppProcessInfo it = (ActivityManager.RunningAppProcessInfo)item;
            String key = it.processName;
            NullChecks.checkNotNullExpressionValue(key, "runningAppProcessInfo.processName");
            int pid = it.pid;
            int importance = it.importance;
            // isCurrent is true only for the entry named like the application's default process.
            // An entry for another named process of the app gets false even when the call runs in
            // it.
            boolean isCurrentProcess = NullChecks.areEqual(it.processName, processName);
            collection.add(this.create(key, pid, importance, isCurrentProcess));
        }
        return (List)collection;
    }

    /**
     * Returns ProcessInfo object for the current process.
     * @param context any context
     * @return ProcessInfo object for the current process.
     */
    public ProcessInfo getCurrentProcess(Context context) {
        NullChecks.checkNotNullParameter(context, "context");
        int myPid = Process.myPid();
        // The current entry is matched by pid, not by name, and the first match wins.
        Iterable processes = (Iterable)this.getRunningProcesses(context);
        Object candidate;
        Iterator iterator = processes.iterator();
        while(true) {
            if (!iterator.hasNext()) {
                candidate = null;
                break;
            }
            candidate = iterator.next();
            ProcessInfo it = (ProcessInfo)candidate;
            if (it.getPid() == myPid) {
                break;
            }
        }
        candidate = (ProcessInfo)candidate;
        // If this pid is not listed, a stand-alone entry is built with importance 0 and isCurrent
        // false.
        if (candidate == null) {
            candidate = this.create(this.getProcessName(), myPid, 0, false);
        }
        return (ProcessInfo) candidate;
    }

    /**
     * Name of the current process
     * @return the name of the current process
     */
    public String getProcessName() {
        String it=null;
        // Each API level uses the newest lookup it has: myProcessName from 33,
        // Application.getProcessName from 28, then ProcessNameReader. If all of them fail, an
        // empty string is returned, never null.
        if (Build.VERSION.SDK_INT >= 33) {
            String processName = Process.myProcessName();
            NullChecks.checkNotNullExpressionValue(processName, "myProcessName()");
            return processName;
        }
        if (Build.VERSION.SDK_INT >= 28) {
            it = Application.getProcessName();
        }
        if (it != null) {
            return it;
        }
        if ((it = ProcessNameReader.read()) != null) {
            return it;
        }
        return "";
    }
}
