/*
 * Closes the K60 printer serial port and cuts its power when the user swipes the app out of recent
 * tasks, then stops this service and kills the app's process. The service does no work when
 * started, and it cannot be bound.
 */
package com.example.mistoer;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class K60TaskCleanupService extends Service {
    
    private static final String TAG = "K60TaskCleanup";
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Not sticky, so the system does not restart the service after the process is killed in
        // onTaskRemoved.
        return START_NOT_STICKY;
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        try {
            // 应用从最近任务中被移除时，关闭K60串口并断电
            PrinterUtils.getInstance().destroy();
            Log.d(TAG, "应用已从最近任务移除，K60串口已关闭并断电");
        } catch (Exception e) {
            Log.e(TAG, "最近任务移除时关闭K60打印机失败: " + e.getMessage(), e);
        } finally {
            // 停止服务并终止进程
            stopSelf();
            super.onTaskRemoved(rootIntent);
            // Runs in finally, so the process is killed even when destroy throws. Nothing placed
            // after this call will run.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }
}
