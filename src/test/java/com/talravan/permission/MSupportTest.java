/*
 * Checks the permission helper on a bare activity. A missing camera permission is not reported as
 * held, and a result with empty permission and grant arrays is treated as all denied.
 */
package com.talravan.permission;

import android.Manifest;
import android.app.Activity;

import com.talravan.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class MSupportTest extends AppTest {

    @Test
    public void missingPermissionIsRequestedAndAnEmptyResultIsDenied() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Under Robolectric a plain activity holds no camera permission, so the check returns
        // false.
        assertFalse(MSupport.checkPermissionWithRationale(activity, null, new String[]{Manifest.permission.CAMERA}, 1));

        final List<String> calls = new ArrayList<>();
        MSupport.onRequestPermissionsResult(activity, MSupportConstants.REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS,
                new String[0], new int[0], new PermissionReceivable() {
                    @Override
                    public void onAllGranted() {
                        calls.add("granted");
                    }

                    @Override
                    public void onSomeDenied(Object[] names) {
                        calls.add("some denied");
                    }

                    @Override
                    public void onAllDenied() {
                        calls.add("denied");
                    }
                });
        // Empty arrays count as all denied rather than all granted, and no other callback runs.
        assertEquals(Collections.singletonList("denied"), calls);
    }
}
