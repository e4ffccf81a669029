// Stand-in for RxPermissions (com.tbruyelle.rxpermissions, rxjava 1 flavour). It shows no system dialog:
// requestEach answers each name, in order and on the subscribing thread, from the Activity's current permission
// state (checkSelfPermission / shouldShowRequestPermissionRationale; before Android 6 every permission counts as
// granted at install time).
package com.tbruyelle.rxpermissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.functions.Func0;

public class RxPermissions {
    private static final String TAG = "RxPermissions";

    private final Activity mActivity;
    private boolean mLogging;

    public RxPermissions(Activity activity) {
        mActivity = activity;
    }

    public void setLogging(boolean logging) {
        mLogging = logging;
    }

    /** One Permission per name, read when subscribed. */
    public Observable<Permission> requestEach(final String... permissions) {
        return Observable.defer(new Func0<Observable<Permission>>() {
            @Override
            public Observable<Permission> call() {
                List<Permission> list = new ArrayList<Permission>();
                for (String name : permissions) {
                    Permission permission = check(name);
                    if (mLogging) {
                        Log.d(TAG, permission.toString());
                    }
                    list.add(permission);
                }
                return Observable.from(list);
            }
        });
    }

    private Permission check(String name) {
        if (Build.VERSION.SDK_INT < 23) {
            return new Permission(name, true, false);
        }
        boolean granted = mActivity.checkSelfPermission(name) == PackageManager.PERMISSION_GRANTED;
        return new Permission(name, granted, !granted && mActivity.shouldShowRequestPermissionRationale(name));
    }
}
