/*
 * Runtime permission helper bound to one Activity. workwithPermission calls the callback at once
 * if the permission is already granted. Otherwise it either shows a dialog leading to the app's
 * settings page or asks the system under request code 8888. The Activity must forward its
 * permission results to handle, which reports to the stored callback.
 */
package com.example.seh.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps runtime permission checks. The instance uses the Activity of the latest getInstance call,
 * and only one callback is held at a time, so the latest workwithPermission call replaces any
 * earlier one.
 */
public class RuntimePermissionManager {

    // 权限请求码
    private int requestCode = 8888;
    private static RuntimePermissionManager single;
    /**
     * Default list used when requestPermissions is called with no argument.
     */
    private static final String[] requestedPermissions = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_SETTINGS,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS,
    };
    private RequestCallback requestCallback;
    private Activity activity;

    public static synchronized RuntimePermissionManager getInstance(Activity activity) {
        if (single == null) {
            single = new RuntimePermissionManager(activity);
        }
        // Rebinds to the caller's Activity on every call, so later dialogs and checks use the
        // newest one.
        single.activity = activity;
        return single;
    }

    public RuntimePermissionManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * A null permission counts as not granted without querying the system.
     */
    public boolean checkPermission(String permission){
        return permission != null && ContextCompat.checkSelfPermission(activity,permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    //检查权限是否获得，未获得就去申请
    private void requestPermissions(String [] permissionNames) {
        // The toast appears even when every permission turns out to be granted already.
        Toast.makeText(activity,"申请权限",Toast.LENGTH_SHORT).show();
        String[] permissionList = permissionNames == null ? requestedPermissions : permissionNames;
        List<String> permissions = new ArrayList<>();
        for (String permission : permissionList) {
            if(!checkPermission(permission)){
                permissions.add(permission);
            }
        }
        // When nothing is missing no request is made, so no result ever reaches handle.
        if (permissions.size() == 0) return;
        String[] notGranted = permissions.toArray(new String[permissions.size()]);
        ActivityCompat.requestPermissions(activity, notGranted, requestCode);
    }

    public void requestPermissions() {
        requestPermissions(null);
    }

    public void requestPermission(String permission) {
        // When the rationale flag is set, only the settings dialog appears and no request is
        // issued, so the callback is not called on this path.
        if(ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)){
            Toast.makeText(activity,"申请权限，用户上次拒绝了该权限",Toast.LENGTH_SHORT).show();
            showDialog();
        }else {
            Toast.makeText(activity,"提示申请权限",Toast.LENGTH_SHORT).show();
            requestPermissions(new String[]{permission});
        }
    }

    //权限的回调
    public void handle(int requestCode, String[] permissions, int[] grantResults) {
        // Without a callback, results are dropped before the request code is even compared.
        if(requestCallback == null) return;
        // Results carrying any other request code are ignored.
        if (requestCode == this.requestCode) {
            // Only the first result is inspected, which matches the single-permission requests
            // made from workwithPermission. An empty result array, as on a cancelled request,
            // counts as a failure.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                requestCallback.requestSuccess();
            }else {
                requestCallback.requestFailed();
            }
        }
    }

    public void workwithPermission(String permission, RequestCallback callback) {
        if(permission == null || callback == null) return;
        this.requestCallback = callback;
        if(checkPermission(permission)){
            callback.requestSuccess();
        }else {
            requestPermission(permission);
        }
    }

    /**
     * The positive button opens this app's system details page using a "package:" URI. The
     * negative button only closes the dialog.
     */
    public void showDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(activity)
                .setMessage("该操作需要被赋予相应的权限，不开启将无法正常工作！")
                .setPositiveButton("开启", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                        intent.setData(uri);
                        activity.startActivity(intent);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        alertDialog.show();
    }

    /**
     * Receives the outcome of workwithPermission, either immediately or later through handle.
     */
    public interface RequestCallback {
        void requestSuccess();
        void requestFailed();
    }
}
