/*
 * Tests the settings screen and the update download. The message switch is checked both in
 * DataPreference and in whether XGPushManager still delivers a message. Clearing the cache is
 * checked in CachePreference. UpdateManger shows download progress as notification 1 and saves the
 * archive to the public downloads folder. The test varies only the archive's package name, with
 * the same signature each time: a mismatch leaves no file and no install screen.
 */
package com.jalsalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.TextView;

import com.jalsalin.ui.activity.SettingsActivity;
import com.jalsalin.ui.activity.WelcomeActivity;
import com.jalsalin.utils.CachePreference;
import com.jalsalin.utils.DataPreference;
import com.jalsalin.utils.UpdateManger;
import com.tencent.android.tpush.XGPushManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

/** Settings (message switch, update check, guide, cache, version) and the update. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();

    private SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class)).setup().get();
    }

    @Test
    public void theSwitchStopsPushesAndTheOtherItemsWork() {
        SettingsActivity settings = open();
        // The version line is built from the app's version name.
        assertEquals("当前版本 1.0.0", ((TextView) settings.findViewById(R.id.tv_version)).getText().toString());
        CheckBox msg = (CheckBox) settings.findViewById(R.id.cb_msg_switch);
        assertTrue(msg.isChecked());
        msg.performClick();
        assertFalse(new DataPreference(app).getMsgSwitch());
        // With the switch off, delivery is refused. Turning it back on accepts the same message.
        assertFalse(XGPushManager.deliverTextMessage(app, "t", "c", "{\"type\":\"1\"}"));
        msg.performClick();
        assertTrue(XGPushManager.deliverTextMessage(app, "t", "c", "{\"type\":\"1\"}"));

        CachePreference cache = new CachePreference(app);
        cache.setPushSysMsgListCache("{\"return_code\":0,\"data\":[]}");
        settings.findViewById(R.id.tv_clear_cache).performClick();
        assertEquals("缓存已清除", ShadowToast.getTextOfLatestToast());
        // Clearing the cache resets the stored list to the empty string and not to null.
        assertEquals("", cache.getPushSysMsgListCache());

        settings.findViewById(R.id.tv_show_guide).performClick();
        WelcomeActivity guide = Robolectric.buildActivity(WelcomeActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        guide.onBackPressed();
        assertTrue(guide.isFinishing());
    }

    @Test
    public void aDownloadThatCannotConnectClosesItsProgressAndSaysSo() throws Exception {
        // Binding port 0 gets a free port, and closing the socket at once leaves nothing listening
        // there, so the download's connect fails.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Reset so the latest dialog read later is the one the download opened.
        ShadowAlertDialog.reset();
        new UpdateManger(open()).downFile("http://127.0.0.1:" + closedPort + "/app-release-2.3.0.apk");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 1 shows the download in progress. It must be removed once the failure toast
        // appears.
        assertTrue(shadowOf(nm).getNotification(1) != null);
        waitUntil(toastIs("下载失败，请稍后重试"));
        assertNull(shadowOf(nm).getNotification(1));
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /** The update the stand-in offers, downloaded, checked against the app's package and signature. */
    @Test
    public void anUpdateIsDownloadedAndInstalledOnlyWhenSignedLikeTheApp() {
        // The installed app gets a known signature, and each archive gets the same one, so only
        // the package name differs between rounds.
        Signature ours = new Signature("0a0b0c");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{ours};
        final File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "app-release-2.3.0.apk");
        final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        String[] packages = {"com.other", app.getPackageName()};
        for (String pkg : packages) {
            PackageInfo archive = new PackageInfo();
            archive.packageName = pkg;
            archive.signatures = new Signature[]{ours};
            shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), archive);

            final SettingsActivity settings = open();
            ShadowAlertDialog.reset();
            settings.findViewById(R.id.tv_check_update).performClick();
            // The check first shows a ProgressDialog. The wait ends once a different dialog, the
            // update offer, has replaced it.
            waitUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
                }
            });
            AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(shadowOf(offer).getMessage().toString().startsWith("发现新版本 2.3.0"));
            offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // The two outcomes end the wait differently: progress gone and an install screen
            // started, or progress gone and the file deleted.
            waitUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return shadowOf(nm).getNotification(1) == null && shadowOf(settings).peekNextStartedActivity() != null
                            || shadowOf(nm).getNotification(1) == null && !apk.exists();
                }
            });
            Intent install = shadowOf(settings).getNextStartedActivity();
            // An archive from another package is not offered for install, and its file is removed.
            if (pkg.equals("com.other")) {
                assertNull(install);
                assertFalse(apk.exists());
            } else {
                assertEquals(Intent.ACTION_VIEW, install.getAction());
                assertEquals("application/vnd.android.package-archive", install.getType());
                // The install intent views the downloaded file with the package-archive MIME type,
                // and the file holds downloaded bytes.
                assertEquals(apk.getAbsolutePath(), install.getData().getPath());
                assertTrue(apk.length() > 0);
            }
        }
    }
}
