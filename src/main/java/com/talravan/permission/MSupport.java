/*
 * Static helpers that check runtime permissions and request the missing ones from an Activity or a
 * support Fragment, then sort the answers. Below the SDK level in MSupportConstants each check
 * returns true without asking, because permissions there are granted at install. A false return
 * means a request was sent. The answer arrives later in the host's onRequestPermissionsResult,
 * which is expected to pass it to this class's onRequestPermissionsResult with the same request
 * code so that a PermissionReceivable is told.
 */
package com.talravan.permission;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.Fragment;

import com.talravan.utils.DialogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for checking and requesting runtime permissions on Android M and above.
 */
public class MSupport {


    /**
     * check if device supports Android M permission
     * @param context
     * @return
     */
    public static boolean isMSupportDevice(Context context) {
        // Compares against SDK_VERSION, which is Build.VERSION_CODES.M.
        return Build.VERSION.SDK_INT >= MSupportConstants.SDK_VERSION;
    }


    /**
     * check a single permission and request it if it is missing
     * @param context the activity that checks and requests the permission
     * @param permission permission which we want to check or request
     * @param requestCode a request code used for giving callback to deal with result
     * @return true if you have the given permission already
     *              otherwise
     *         false if you don't have it and it has been requested
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean checkOrRequestPermission(Activity context, String permission,int requestCode) {
        if(MSupport.isMSupportDevice(context)) {
            if (context.checkSelfPermission(permission)== PackageManager.PERMISSION_GRANTED) {
                return true;
            }
            // The request is asynchronous; the outcome comes back to the activity's
            // onRequestPermissionsResult with requestCode.
            context.requestPermissions(new String[]{permission}, requestCode);
            return false;
        }
        return true;
    }
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean checkOrRequestPermission(Fragment fragment, String permission, int requestCode) {
        // Checks through the host activity but requests through the fragment, so the result goes
        // to the fragment's onRequestPermissionsResult.
        if(isMSupportDevice(fragment.getActivity())) {
            if (fragment.getActivity().checkSelfPermission(permission)== PackageManager.PERMISSION_GRANTED) {
                return true;
            }
            fragment.requestPermissions(new String[]{permission}, requestCode);
            return false;
        }
        return true;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean checkPermission(Activity activity, Fragment fragment, String[] permissionSet, int requestCode) {
        if (isMSupportDevice(activity)) {
            // Only permissions not yet granted are requested: given CAMERA and READ_PHONE_STATE
            // with CAMERA already granted, only READ_PHONE_STATE is asked for.
            List<String> neededPermissionList=new ArrayList<>();
            for (String permission : permissionSet) {
                if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    neededPermissionList.add(permission);
                }
            }
            if (!neededPermissionList.isEmpty()) {
                // A non-null fragment gets the result callback; otherwise the activity does.
                if(fragment!=null) {
                    fragment.requestPermissions(
                            neededPermissionList.toArray(new String[neededPermissionList.size()]),
                            requestCode);
                }else{
                    activity.requestPermissions(
                            neededPermissionList.toArray(new String[neededPermissionList.size()]),
                            requestCode);
                }
                return false;
            }
            return true;
        }
        return true;
    }
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean checkPermissionWithRationale(Activity activity, Fragment fragment, String[] permissionSet, int requestCode) {
        if (isMSupportDevice(activity)) {
            List<String> permissionInfo = new ArrayList<>();
            List<String> permissions = new ArrayList<>();
            for(int i = 0; i < permissionSet.length; ++i) {
                // addPermission appends each permission that is not granted.
                addPermission(activity, permissions, permissionSet[i]);
            }

            if(permissions.size() == 0) {
                return true;
            }
            // Unlike checkPermission, this always requests through the activity, even when a
            // fragment is passed.
            activity.requestPermissions(permissions.toArray(new String[permissions.size()]), requestCode);
            return false;
        }
        return true;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static boolean addPermission(Activity activity, List<String> permissionsList, String permission) {
        if (activity.checkSelfPermission(permission)!= PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
            if (!activity.shouldShowRequestPermissionRationale(permission)){
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a prompt only for CAMERA; any other permission gives an empty string.
     */
    private static String getMessage(String permission) {
        switch(permission) {
            case "android.permission.CAMERA":
                return "You need to allow access to  " + getTitleOfPermission("android.permission.CAMERA");
            default:
                return "";
        }
    }

    /**
     * Maps a permission name to a display title, or an empty string for names not listed.
     */
    private static String getTitleOfPermission(String permission) {
        switch(permission) {
            case "android.permission.CALL_PHONE":
                return "Call";
            case "android.permission.READ_PHONE_STATE":
                return "Phone";
            case "android.permission.CAMERA":
                return "相机";
            case "android.permission.WRITE_EXTERNAL_STORAGE":
                return "写存储器";
            case "android.permission.READ_EXTERNAL_STORAGE":
                return "读存储器";
            case "android.permission.ACCESS_FINE_LOCATION":
                return "GPS";
            case "android.permission.ACCESS_COARSE_LOCATION":
                return "位置";
        }
        return "";
    }
    /**
     * dispatch the requesting result to the given receiver, or show a toast if there is none
     * @param requestCode
     * @param permissions
     * @param granResults
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static void onRequestPermissionsResult(Activity context, int requestCode,
                                                  String[] permissions, int[] granResults,
                                                  PermissionReceivable permissionReceivable) {
        /**
         * process permission results selectively
         */
        if(requestCode == MSupportConstants.REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS){
            // Only results for REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS get this far. An empty result
            // array, as from an interrupted request, does not count as all granted.
            boolean allGranted = granResults.length > 0;
            List<String> deniedPermissionTitle=new ArrayList();
            for (int i = 0; i < granResults.length; i++) {
                if (granResults[i] != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    // Titles follow the order of the results, and an unlisted permission adds an
                    // empty title.
                    deniedPermissionTitle.add(getTitleOfPermission(permissions[i]));
                }
            }
            if(permissionReceivable!=null){
                // Example: three requested with one denied gives 3 > 1, so onSomeDenied gets one
                // title. With all three denied, or with empty arrays, onAllDenied runs.
                if(allGranted&&permissionReceivable!=null){
                    permissionReceivable.onAllGranted();
                }else if(permissions.length>deniedPermissionTitle.size()){
                    permissionReceivable.onSomeDenied(deniedPermissionTitle.toArray());
                }else {
                    permissionReceivable.onAllDenied();
                }
            }else {
                // default process
                DialogUtils.showToast(context,"Some Permission is Denied");
            }
        }
    }
}
