/*
 * Checks a list of runtime permissions and, when any is missing, adds a headless fragment that
 * asks the user and reports back. start hands the list and callback to a new PermissionFragment
 * before adding it, because onCreate issues the request from those fields.
 * onRequestPermissionsResult removes the fragment and sorts each permission into granted, denied
 * and never-ask lists for the callback.
 */
package com.pelrinex.foundationsdk.permission;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/**
 * 权限请求：缺少的权限由一个无界面的 Fragment 向用户申请，宿主无需转发权限结果
 */
public class PLVFastPermission {
    private static final String TAG = "PLVFastPermission";
    /**
     * One shared instance that holds no state; each request's state lives in its own fragment.
     */
    private static final PLVFastPermission INSTANCE = new PLVFastPermission();

    public static PLVFastPermission getInstance() {
        return INSTANCE;
    }

    /**
     * 申请 permissions，全部已授予时直接回调 onAllGranted
     */
    public void start(Activity activity, ArrayList<String> permissions, PLVOnPermissionCallback callback) {
        boolean allGranted = true;
        for (String permission : permissions) {
            // &= checks every permission with no early exit; an empty list leaves allGranted true,
            // so onAllGranted fires without asking.
            allGranted &= ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
        }
        if (allGranted) {
            callback.onAllGranted();
            return;
        }
        PermissionFragment fragment = new PermissionFragment();
        fragment.permissions = permissions;
        fragment.callback = callback;
        // commitAllowingStateLoss lets the add go ahead even after the activity has saved its
        // state; the fragment has no view, and TAG only names it.
        activity.getFragmentManager().beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
    }

    /**
     * 存储权限：Android 13+ 申请 READ_MEDIA_IMAGES，以下申请 WRITE_EXTERNAL_STORAGE
     */
    public void startStoragePermissionCompat13(Activity activity, PLVOnPermissionCallback callback) {
        ArrayList<String> permissions = new ArrayList<>(1);
        permissions.add(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start(activity, permissions, callback);
    }

    /**
     * 无界面的 Fragment，接收自己发起的权限请求结果
     */
    public static class PermissionFragment extends Fragment {
        private ArrayList<String> permissions;
        private PLVOnPermissionCallback callback;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // 保留实例，配置变更后 permissions 与 callback 仍在
            setRetainInstance(true);
            requestPermissions(permissions.toArray(new String[0]), 1);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // Removes itself before reporting, so each fragment serves exactly one request.
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            ArrayList<String> grantedList = new ArrayList<>();
            ArrayList<String> deniedList = new ArrayList<>();
            ArrayList<String> neverList = new ArrayList<>();
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    grantedList.add(permissions[i]);
                } else {
                    deniedList.add(permissions[i]);
                    // A denial whose rationale is not shown counts as never-ask, so neverList is
                    // always a subset of deniedList; CAMERA granted and RECORD_AUDIO denied
                    // without rationale gives granted [CAMERA], denied and never [RECORD_AUDIO].
                    if (!shouldShowRequestPermissionRationale(permissions[i])) {
                        neverList.add(permissions[i]);
                    }
                }
            }
            // 请求被中断时结果为空，按拒绝处理
            if (grantResults.length > 0 && deniedList.isEmpty()) {
                callback.onAllGranted();
            } else {
                callback.onPartialGranted(grantedList, deniedList, neverList);
            }
        }
    }
}
