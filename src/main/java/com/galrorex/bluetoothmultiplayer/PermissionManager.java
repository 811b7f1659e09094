/*
 * Requests runtime permissions through a short-lived Activity. StartPermissionManager stores the
 * permission list and listener in static fields and then starts the Activity, so both must be set
 * before it starts. onCreate checks them and either reports success at once or asks the system,
 * and the result callback reports the outcome. The listener is cleared and the Activity finishes
 * after each outcome.
 */
package com.galrorex.bluetoothmultiplayer;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.PermissionChecker;

import com.unity3d.player.UnityPlayer;

public class PermissionManager extends Activity
{
    public static String[] permissions = null;
    public static PermissionListener PermissionCallback = null;
    public static final int PERMISSION_REQUEST_CODE = 121;
    public static final String PERMISSION_CHECK_KEY = "RequestPermission";

    /**
     * On API 23 and above, the check uses the Unity activity's runtime permission state. Below API
     * 23, a failed check is only logged, and the result stays true.
     */
    public static boolean CheckProvidedPermission(String permission){
        boolean isPermissionGranted = true;
        if((Build.VERSION.SDK_INT >=Build.VERSION_CODES.M) && (UnityPlayer.currentActivity.checkSelfPermission(permission)!= PackageManager.PERMISSION_GRANTED)) {
            isPermissionGranted = false;}
        else if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) && (PermissionChecker.checkSelfPermission(UnityPlayer.currentActivity, permission) != PackageManager.PERMISSION_GRANTED) ){
            System.out.println("Android version < 6.0 && Permission - "+permission+" no write in manifest." + "Permission Denied");
        }
        return isPermissionGranted;
    }

    public static void StartPermissionManager(PermissionListener callback, String[] permissions)
    {
        Intent intent = new Intent(UnityPlayer.currentActivity, PermissionManager.class);
        PermissionManager.permissions = permissions;
        PermissionCallback = callback;
        UnityPlayer.currentActivity.startActivity(intent);
    }

    /**
     * If even one permission is missing on API 23 and above, the whole list is requested again,
     * not just the missing ones. Otherwise success is reported at once.
     */
    public void CheckRequestPermission(String[] permissions)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            for (String permission : permissions)
            {
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
                {
                    System.out.println("Android >= 6.0 && Permission no granted." + "Request Permissions....");
                    this.requestPermissions(permissions, PERMISSION_REQUEST_CODE);
                    return;
                }
            }
        }
        PermissionCallback.PermissionGranted();
        PermissionCallback = null;
        this.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (PermissionManager.permissions != null) CheckRequestPermission(PermissionManager.permissions);}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean isGranted = true;
        // Every result must be granted; an empty result array is reported as denied by the length
        // check below.
        for (int result : grantResults) if (result != PackageManager.PERMISSION_GRANTED) isGranted = false;
        // Results for other request codes are ignored, and the listener stays set.
        if (requestCode != PERMISSION_REQUEST_CODE) return;
        else if (grantResults.length > 0 && isGranted) PermissionCallback.PermissionGranted();
        else PermissionCallback.PermissionDenied();
        PermissionCallback = null;
        this.finish();
    }
}
