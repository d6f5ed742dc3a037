/*
 * Checks start-up under Robolectric. The city table answers id 291 with 深圳市 and push is registered
 * under the account "*". A second onCreate, run after the message switch is saved as off, leaves
 * push unregistered.
 */
package com.jalsalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalsalin.utils.DataPreference;
import com.jalsalin.utils.db.CityData;
import com.tencent.android.tpush.XGPushManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The application's start-up. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @Test
    public void freshInstallCopiesCityDataAndFollowsTheMessageSwitch() {
        DaqubaoApplication app = (DaqubaoApplication) RuntimeEnvironment.getApplication();
        CityData city = app.getDbUtil().findById(CityData.class, 291);
        assertEquals("深圳市", city.getName());
        assertTrue(XGPushManager.isRegistered());
        assertEquals("*", XGPushManager.getRegisteredAccount());

        new DataPreference(app).setMsgSwitch(false);
        // onCreate is run again by hand so that this run reads the switch value saved just above.
        app.onCreate();
        assertFalse(XGPushManager.isRegistered());
    }
}
