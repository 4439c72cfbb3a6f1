// Stand-in for the garrotor ad SDK's RequestPermissionActivity (not served here): asks for one permission and
// answers with a local broadcast.
package com.garrotor.advert.permissions;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

public class RequestPermissionActivity extends Activity {
    static final String EXTRA_PERMISSION = "permission";
    static final String EXTRA_REQUEST_CODE = "request_code";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestPermissions(new String[]{getIntent().getStringExtra(EXTRA_PERMISSION)},
                getIntent().getIntExtra(EXTRA_REQUEST_CODE, 0));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("RequestPermissionActivity.Broadcast")
                .putExtra("RequestPermissionActivity.BroadCast.RequestCode", requestCode)
                .putExtra("RequestPermissionActivity.BroadCast.Result",
                        grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED));
        finish();
    }
}
