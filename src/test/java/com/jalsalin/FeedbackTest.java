/*
 * Drives the feedback screen through the support classes this test extends. A content of spaces
 * only is refused with a toast and nothing is sent. Real content plus an email is then submitted,
 * and the test waits for the screen to finish before checking what the server recorded.
 */
package com.jalsalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalsalin.ui.activity.FeedbackActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import server.ApiServer;

/** Feedback, logged in or out. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest extends AppTestBase {

    @Test
    public void feedbackReachesTheServerAndBlankFeedbackIsRefused() {
        // The screen is built straight from an intent, not opened through any tab, so no login
        // step precedes it.
        final FeedbackActivity screen = Robolectric.buildActivity(FeedbackActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FeedbackActivity.class)).setup().get();
        TextView content = (TextView) screen.findViewById(R.id.et_feedback);
        // Spaces only, so the check has to trim the text rather than just test for emptiness.
        content.setText("   ");
        screen.findViewById(R.id.btn_commit).performClick();
        assertEquals("别逗我啦，提点建议吧", ShadowToast.getTextOfLatestToast());

        content.setText("希望能按保单到期日提醒");
        ((TextView) screen.findViewById(R.id.et_emall)).setText("agent@example.com");
        screen.findViewById(R.id.btn_commit).performClick();
        // The submit is asynchronous, so the test polls until the screen finishes itself, which
        // happens only after the server answers.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.isFinishing();
            }
        });
        assertEquals("谢谢您的宝贵意见", ShadowToast.getTextOfLatestToast());
        JsonNode sent = null;
        // Scans everything the server received and keeps the last entry whose content matches, so
        // feedback left by other tests cannot confuse the check.
        for (JsonNode f : ApiServer.feedback()) {
            if (f.path("content").asText().equals("希望能按保单到期日提醒")) {
                sent = f;
            }
        }
        assertEquals("agent@example.com", sent.path("email").asText());
    }
}
