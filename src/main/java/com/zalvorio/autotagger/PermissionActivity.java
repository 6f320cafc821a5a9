/*
 * Activity that Permission starts to show the system permission prompt for the array in its
 * PERMISSIONS extra. When the prompt returns, it broadcasts PERMISSION_RESULT carrying that same
 * array and then finishes. The grant results are not forwarded; the receiver rechecks the
 * permissions itself.
 */
package com.zalvorio.autotagger;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

public class PermissionActivity extends Activity {

    public static final String PERMISSION_RESULT = "com.zortam.android.PERMISSION_RESULT";
    public static final String PERMISSIONS = "PERMISSIONS";

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityCompat.requestPermissions(
                PermissionActivity.this,
                getIntent().getStringArrayExtra(PERMISSIONS),
                MY_PERMISSIONS_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST: {
                Intent intent = new Intent(PERMISSION_RESULT);
                // Echoes the original array rather than the one the system returns, so the
                // receiver's Arrays.equals check matches the request it started.
                intent.putExtra(PERMISSIONS, getIntent().getStringArrayExtra(PERMISSIONS));
                sendBroadcast(intent);
                finish();
            }
        }
    }

}
