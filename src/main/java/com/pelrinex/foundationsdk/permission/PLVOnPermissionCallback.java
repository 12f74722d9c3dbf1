package com.pelrinex.foundationsdk.permission;

import java.util.ArrayList;

/**
 * PLVFastPermission 的权限请求结果
 */
public interface PLVOnPermissionCallback {
    /**
     * 所有权限均已授予
     */
    void onAllGranted();

    /**
     * 部分权限被拒绝，neverList 为被拒绝且不再询问的权限
     */
    void onPartialGranted(ArrayList<String> grantedList, ArrayList<String> deniedList, ArrayList<String> neverList);
}
