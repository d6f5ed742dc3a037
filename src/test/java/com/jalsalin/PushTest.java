/*
 * Tests the push path from delivery to the screen it leads to. XGPushManager.deliverTextMessage
 * hands a message to the app, which starts PushHandlerService, and the tests run that service
 * themselves and inspect what it starts. While the app's process counts as foreground, the service
 * opens PushDialogActivity. Once inTheBackground marks it IMPORTANCE_BACKGROUND, it posts
 * notification 1 instead, whose content intent opens a screen picked by the "type" in the custom
 * content.
 */
package com.jalsalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.jalsalin.ui.activity.ArticleDetailActivity;
import com.jalsalin.ui.activity.AskerInfoActivity;
import com.jalsalin.ui.activity.PolicyDetailActivity;
import com.jalsalin.ui.activity.PushDialogActivity;
import com.jalsalin.ui.activity.StartActivity;
import com.jalsalin.ui.activity.TabHostActivity;
import com.jalsalin.ui.activity.WebViewActivity;
import com.tencent.android.tpush.XGPushManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** A push delivered by XG reaches PushHandlerService: a dialog in the foreground, a notification in the background. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTestBase {

    /**
     * A consultation of type 1001. Its asker_mobile is the number AskerInfoActivity must show, and
     * the background test reuses the same payload.
     */
    static final String ASKER = "{\"type\":\"1001\",\"data\":{\"z001_id\":3,\"asker_name\":\"孙\",\"asker_gender\":1,"
            + "\"asker_mobile\":\"13800138003\",\"asker_age_generation\":\"70后\",\"asker_want_to_know\":\"关注养老年金\"}}";

    private final Application app = RuntimeEnvironment.getApplication();

    /** The push service delivers a message; the system runs the service the receiver starts. */
    private boolean push(String customContent) {
        // deliverTextMessage returns false when the app refuses the message, as it does with the
        // message switch off. push passes that on so each caller asserts delivery.
        if (!XGPushManager.deliverTextMessage(app, "新的咨询", "孙先生向您发出了一个咨询", customContent)) {
            return false;
        }
        // Robolectric only records the service start the receiver makes, so the service is built
        // from that intent and started by hand.
        idle();
        Intent service = shadowOf(app).getNextStartedService();
        Robolectric.buildService(PushHandlerService.class, service).create().startCommand(0, 1);
        return true;
    }

    /**
     * A notification's PendingIntent may carry a back stack of intents. The last one is the screen
     * that opens on top.
     */
    private static Intent last(Intent[] stack) {
        return stack[stack.length - 1];
    }

    @Test
    public void inTheForegroundTheDialogOpensTheConsultation() {
        // No process list has been set in this test, which here counts as the foreground, so the
        // push becomes a dialog.
        assertTrue(push(ASKER));
        Intent shown = shadowOf(app).getNextStartedActivity();
        PushDialogActivity dialog = Robolectric.buildActivity(PushDialogActivity.class, shown).setup().get();
        assertEquals("新的咨询", ((TextView) dialog.findViewById(R.id.tv_push_dialog_title)).getText().toString());
        assertEquals("孙先生向您发出了一个咨询", ((TextView) dialog.findViewById(R.id.tv_push_dialog_content)).getText().toString());

        dialog.findViewById(R.id.tv_push_dialog_confirm).performClick();
        Intent open = shadowOf(dialog).getNextStartedActivity();
        AskerInfoActivity asker = Robolectric.buildActivity(AskerInfoActivity.class, open).setup().get();
        assertEquals("13800138003", ((TextView) asker.findViewById(R.id.tv_phone)).getText().toString());

        // a launcher push shows no dialog
        assertTrue(push("{\"type\":\"1\"}"));
        // A type 1 push starts nothing in the foreground: no dialog and no screen.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void inTheForegroundAPushWithoutATypeShowsTheDialogAfterALauncherPush() {
        // Two messages are queued before one service instance handles both in order. The type 1
        // push (start id 1) shows nothing, and the empty one (start id 2) still shows the dialog.
        XGPushManager.deliverTextMessage(app, "t", "c", "{\"type\":\"1\"}");
        XGPushManager.deliverTextMessage(app, "t", "c", "");
        idle();
        PushHandlerService service = Robolectric.buildService(PushHandlerService.class).create().get();
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        assertNull(shadowOf(app).getNextStartedActivity());
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        assertEquals(PushDialogActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The only running process is the app's own, at background importance, so the service treats
     * it as not visible.
     */
    private void inTheBackground() {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), 1, new String[0]);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
    }

    @Test
    public void inTheBackgroundAPushWithoutAKnownTypeOpensTheAppWithSoundAndLights() {
        inTheBackground();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Both an empty custom content and the unknown type 9 fall back to StartActivity with
        // default sound and lights. cancelAll makes sure notification 1 comes from the current
        // round.
        for (String customContent : new String[]{"", "{\"type\":\"9\"}"}) {
            nm.cancelAll();
            assertTrue(push(customContent));
            Notification notification = shadowOf(nm).getNotification(1);
            assertEquals(StartActivity.class.getName(), last(shadowOf(notification.contentIntent).getSavedIntents()).getComponent().getClassName());
            assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS, notification.defaults);
        }
    }

    @Test
    public void inTheBackgroundTheNotificationOpensTheTargetOfItsType() {
        inTheBackground();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Object[][] cases = {
                {"{\"type\":\"1\"}", StartActivity.class},
                {"{\"type\":\"2\",\"data\":{\"channel_id\":\"3\"}}", TabHostActivity.class},
                {"{\"type\":\"3\",\"data\":{\"id\":2,\"title\":\"年轻人第一份保险\"}}", ArticleDetailActivity.class},
                {"{\"type\":\"4\",\"data\":{\"html5_url\":\"http://127.0.0.1/page/guide\"}}", WebViewActivity.class},
                {ASKER, AskerInfoActivity.class},
                {"{\"type\":\"1002\",\"data\":{\"cupid\":5,\"policy_name\":\"重疾险\"}}", PolicyDetailActivity.class},
        };
        // In the background no activity is started directly, and each round's notification
        // replaces id 1, so its target is checked before the next push.
        for (Object[] c : cases) {
            assertTrue(push((String) c[0]));
            assertNull(shadowOf(app).getNextStartedActivity());
            Notification notification = shadowOf(nm).getNotification(1);
            assertEquals("新的咨询", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            Intent target = last(shadowOf(notification.contentIntent).getSavedIntents());
            assertEquals(((Class<?>) c[1]).getName(), target.getComponent().getClassName());
        }
        // After the loop, notification 1 belongs to the type 1002 case, which opens the policy
        // read-only and marked as coming from a push.
        Intent target = last(shadowOf(shadowOf(nm).getNotification(1).contentIntent).getSavedIntents());
        assertFalse(target.getBooleanExtra("edit_able", true));
        assertTrue(target.getBooleanExtra("isPush", false));
    }
}
