/*
 * Asks for runtime permissions from any Context and reports the outcome through a Callback posted
 * to the looper of the thread that called request(). If every permission is already held, it
 * answers at once. Otherwise it registers a broadcast receiver and starts PermissionActivity in a
 * new task; that activity prompts the user and broadcasts back once the prompt ends. The receiver
 * then unregisters itself, rechecks the permissions and, after a refusal, clears askAgain, so a
 * later request() on the same object reports false without prompting again.
 */
package com.zalvorio.autotagger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.ActivityCompat;

import java.util.Arrays;

public class Permission {

    private String[] permissions;
    private Context context;
    private Callback callback;
    private Handler handler;
    /**
     * Starts true; a refused prompt sets it false and a granted one sets it back to true.
     */
    private boolean askAgain = true;

    public interface Callback {
        void onPermissionResult(boolean granted);
    }

    public Permission() {
    }

    public Permission(Context context, String[] permissions, Callback callback) {
        this.context = context;
        this.permissions = permissions;
        this.callback = callback;
    }

    /**
     * Convenience entry point that builds a one-off instance, so askAgain always starts true for
     * these calls.
     */
    public static void request(Context context, String[] permissions, Callback callback) {
        new Permission(context, permissions, callback).request();
    }

    /**
     * Uses non-short-circuit & so every permission is checked, but the result is true only when
     * all are granted; for example, granted then denied gives true & false = false. An empty array
     * returns true.
     */
    public boolean permissionsGranted() {
        boolean result = true;
        for (String permission : permissions) {
            result = result & ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        }
        return result;
    }

    public void request() {
        // The calling thread must have a Looper; the callback is later posted to it, even when the
        // result comes from the broadcast receiver.
        handler = new Handler(Looper.myLooper());
        if (permissionsGranted()) {
            notifyPermissionResult(true);
        } else {
            if (askAgain) {
                // Registered before the activity starts so that the result broadcast cannot arrive
                // while no receiver is listening.
                context.registerReceiver(receiver, new IntentFilter(PermissionActivity.PERMISSION_RESULT));
                Intent intent = new Intent(context, PermissionActivity.class);
                intent.putExtra(PermissionActivity.PERMISSIONS, permissions);
                // NEW_TASK is needed because the context may not be an Activity, and starting an
                // activity from a non-activity context requires this flag.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } else {
                notifyPermissionResult(false);
            }
        }
    }

    /**
     * A single receiver instance per object, so the unregister call in onReceive removes exactly
     * the registration made in request().
     */
    private final PermissionResultReceiver receiver = new PermissionResultReceiver();

    private class PermissionResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver unregisters through the context it is given, before checking whether
            // the broadcast matches this request.
            if (context != null) {
                context.unregisterReceiver(receiver);
            }
            // Arrays.equals compares element by element and in order, so only a result carrying
            // the same permission array as this request is acted on.
            if (Arrays.equals(intent.getStringArrayExtra(PermissionActivity.PERMISSIONS), permissions)) {
                boolean granted = permissionsGranted();
                askAgain = granted;
                notifyPermissionResult(granted);
            }
        }
    }

    private void notifyPermissionResult(final boolean granted) {
        // Posting rather than calling directly means the callback never runs inside request()
        // itself, even when the permissions are already granted.
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onPermissionResult(granted);
            }
        });
    }

}
