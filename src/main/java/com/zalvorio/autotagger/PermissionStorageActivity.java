/*
 * Activity that starts the external-storage flow from BaseActivity.checkForExternalSdCards with
 * REQUEST_CLOSE_ACTIVITY and handles the result of the Storage Access Framework picker. On success
 * it takes a persistable read/write grant on the chosen tree URI. With REQUEST_CLOSE_ACTIVITY the
 * activity finishes afterward, and it also finishes at once if the user cancels.
 */
package com.zalvorio.autotagger;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

public class PermissionStorageActivity extends BaseActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // This request code selects the finish-after-result branch in onActivityResult.
        checkForExternalSdCards(REQUEST_CLOSE_ACTIVITY,"");
        logEvent("PermissionAskFromPreference");

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {

        if (requestCode == REQUEST) {
            // For REQUEST, the asked-for-permission flag is saved and preferences are reloaded
            // whatever the result code, so a cancelled picker still counts as asked.
            PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putBoolean("prefAskedForPermission", true).apply();
            loadPreferences();
        }
        if (requestCode == REQUEST || requestCode == REQUEST_CLOSE_ACTIVITY) {
            Uri treeUri;
            // On cancel, REQUEST returns without reaching super.onActivityResult, while
            // REQUEST_CLOSE_ACTIVITY logs and finishes the activity.
            if (resultCode != RESULT_OK) {
                if (requestCode == REQUEST) {

                    return;
                }
                if (requestCode == REQUEST_CLOSE_ACTIVITY) {
                    Log.d("ztagger", "Permission closed nothing selected ExtendedStorageActivity");
                    finish();
                    return;
                }
            }
            // Get Uri from Storage Access Framework.
            treeUri = resultData.getData();

            // Persist access permissions.
            final int takeFlags = resultData.getFlags()
                    & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // takeFlags keeps only the read and write grant bits from the result's flags; if the
            // picker granted both, both are requested as persistable.
            grantUriPermission(getPackageName(), treeUri, takeFlags);
            // A persistable grant keeps access to the tree after the app restarts, which a plain
            // result URI grant does not.
            getContentResolver().takePersistableUriPermission(treeUri, takeFlags);

            Log.d("ztagger", "Permission granted");
            logEvent("PermissionGranted");
            if (requestCode == REQUEST_CLOSE_ACTIVITY) {
                Log.d("ztagger", "Permission close ExtendedStorageActivity");
                logEvent("Permission Granted");
                finish();

            }

        }

        // Reached for every request code except a cancelled REQUEST or REQUEST_CLOSE_ACTIVITY,
        // which return early.
        super.onActivityResult(requestCode, resultCode, resultData);

    }


}
