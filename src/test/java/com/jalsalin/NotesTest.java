/*
 * Robolectric tests that drive the customer page, the note edit screen, the all-notes list and the
 * relate chooser against the in-process ApiServer, then check both the notes the server stored and
 * the customer rows in the local database. Each test logs in with its own phone number, so one
 * test's server notes and customers never appear in another's. The helpers below create customers
 * through APIClient, place notes on the server directly, feed the recogniser its sound and words
 * through system properties, and pass activity results back by hand. Every read of the list goes
 * through texts, which lays out the RecyclerView first so its rows exist as children.
 */
package com.jalsalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalsalin.ui.activity.CustomerDetailActivity;
import com.jalsalin.ui.activity.EditNoteActivity;
import com.jalsalin.ui.activity.ImageBrowserActivity;
import com.jalsalin.ui.activity.ImagePickerActivity;
import com.jalsalin.ui.activity.NoteListActivity;
import com.jalsalin.ui.activity.NoteRelateToCustomerActivity;
import com.jalsalin.ui.activity.TabHostActivity;
import com.jalsalin.ui.adapter.NoteListAdapter;
import com.jalsalin.utils.SystemUtils;
import com.jalsalin.utils.db.ContactsData;
import com.jalsalin.utils.http.APIClient;
import com.jalsalin.utils.http.BaseHttpResponseHandler;
import com.jalsalin.utils.http.HttpResponseData.NoteData;
import com.jalsalin.utils.http.NoteOperateHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import server.ApiServer;

/** Notes. */
@RunWith(RobolectricTestRunner.class)
public class NotesTest extends AppTestBase {

    /** A typed note is sent from the customer's page, listed, and kept as the customer's last note. */
    @Test
    public void textNoteIsAddedToTheCustomer() throws Exception {
        // The login comes first because customer() creates the customer through APIClient and
        // reads the logged-in user's id for the local row.
        loginAs("13900000023");
        ContactsData customer = customer("13900000023", "王小明");
        CustomerDetailActivity page = open(customer);
        View send = page.findViewById(R.id.tv_add_note);
        // With the content box empty the send button is hidden; setting any text must show it, or
        // the click below would do nothing.
        assertEquals(View.GONE, send.getVisibility());
        ((EditText) page.findViewById(R.id.et_note_content)).setText("下周回访");
        assertEquals(View.VISIBLE, send.getVisibility());
        send.performClick();
        waitUntil(toastIs("添加记录成功！"));
        waitUntil(listShows(page, "下周回访"));
        // Index 0 is the only note this phone's account has, so it must be the one just sent.
        JsonNode note = ApiServer.notes("13900000023").get(0);
        assertEquals(customer.getCid(), note.get("cid").asInt());
        // The customer row is read back from the database rather than from the object in hand, so
        // this checks what the page saved.
        assertEquals("下周回访", app().getDbUtil().customerFetchById(customer.getId()).getLastNote());
    }

    /** Holding the speech button records, recognises and uploads the AMR file with its words and length. */
    @Test
    public void voiceNoteIsRecordedConvertedAndUploaded() throws Exception {
        loginAs("13900000123");
        CustomerDetailActivity page = open(customer("13900000123", "李雷"));
        // 16000 bytes of 8 kHz 16-bit PCM is 8000 samples, one second of sound, while the button
        // is held for 2500 ms before release.
        speak("客户想买重疾险", 16000);
        // Tapping the speech icon switches the input bar to the hold-to-talk button found on the
        // next line.
        page.findViewById(R.id.iv_speech).performClick();
        View hold = page.findViewById(R.id.btn_note_long_press);
        hold.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        idle(2500);
        hold.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
        waitUntil(toastIs("添加记录成功！"));
        JsonNode note = ApiServer.notes("13900000123").get(0);
        assertEquals("客户想买重疾险", note.get("record_audio_text").asText());
        assertEquals(2, note.get("record_audio_second").asInt());
        String url = note.get("record_audio_url").asText();
        byte[] amr = ApiServer.fileBytes(url);
        // The first six bytes must be the AMR file header, written before any frames.
        assertEquals("#!AMR\n", new String(amr, 0, 6, "US-ASCII"));
        // Robolectric's MediaCodec passes its input through unchanged: the frames here are the PCM.
        assertEquals(6 + 16000, amr.length);
        // The uploaded file must also be kept in the app's audio folder under the last segment of
        // its URL.
        assertTrue(audioFile(url).exists());
    }

    /** Recording needs the network, and a failed recognition adds nothing. */
    @Test
    public void recordingFailuresAreReported() throws Exception {
        loginAs("13900000323");
        CustomerDetailActivity page = open(customer("13900000323", "李雷"));
        page.findViewById(R.id.iv_speech).performClick();
        View hold = page.findViewById(R.id.btn_note_long_press);
        ConnectivityManager cm = (ConnectivityManager) page.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        ShadowConnectivityManager net = shadowOf(cm);
        // No active network: pressing and releasing must only show the network toast, without
        // recording.
        net.setActiveNetworkInfo(null);
        hold.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        hold.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
        assertEquals("请检查您的网络连接，稍后重试", ShadowToast.getTextOfLatestToast());
        net.setActiveNetworkInfo(online);
        // Back online, but speak() was not called in this test and the properties were cleared
        // before it, so recognition has no input and fails.
        hold.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        idle();
        hold.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
        assertEquals("录音失败，请稍后重试！", ShadowToast.getTextOfLatestToast());
        idle();
        // Neither failure may leave a note on the server.
        assertEquals(0, ApiServer.notes("13900000323").size());
    }

    /** A picture from the gallery goes through the picker and is sent as a note. */
    @Test
    public void pictureNoteIsPickedAndUploaded() throws Exception {
        loginAs("13900000223");
        CustomerDetailActivity page = open(customer("13900000223", "韩梅梅"));
        page.findViewById(R.id.iv_select_pic).performClick();
        pickPicture(page);
        waitUntil(toastIs("添加记录成功！"));
        JsonNode note = ApiServer.notes("13900000223").get(0);
        assertTrue(ApiServer.fileBytes(note.get("record_img_url_1").asText()).length > 0);
    }

    /** A failed refresh stops its spinner, and a page that failed is asked for again on the next scroll. */
    @Test
    public void withoutNetworkARefreshStopsAndAFailedPageIsLoadedOnTheNextScroll() throws Exception {
        // The page starts with ten of the eleven notes shown, so one page is still left to load.
        CustomerDetailActivity page = elevenNotes("13900000530");
        offline(true);
        SwipeRefreshLayout swipe = pullDown(page);
        // The spinner must stop even though the refresh request fails.
        waitUntil(() -> !swipe.isRefreshing());
        RecyclerView list = shortList(page);
        // 20000 pixels is far past the end of a ten-row list in a 300-pixel window, so this
        // reaches the bottom and asks for the next page while offline.
        list.scrollBy(0, 20000);
        idle();
        offline(false);
        // Moving up a little and down again gives a fresh scroll to the end, now online, which
        // must retry the page that failed.
        list.scrollBy(0, -100);
        list.scrollBy(0, 20000);
        // The row after note 2 must be note 1, the eleventh and oldest note, from the page that is
        // asked for again.
        waitUntil(() -> texts(page).endsWith("记录2|记录1|"));
    }

    /** Scrolling to the end while the list refreshes asks for no page, so no note shows twice. */
    @Test
    public void aScrollWhileTheListRefreshesAddsNoNoteTwice() throws Exception {
        CustomerDetailActivity page = elevenNotes("13900000531");
        RecyclerView list = shortList(page);
        // The pull starts a refresh that is still running when the scroll below reaches the end.
        SwipeRefreshLayout swipe = pullDown(page);
        list.scrollBy(0, 20000);
        waitUntil(() -> !swipe.isRefreshing());
        idle();
        // Exactly the first ten notes: no second page was appended during the refresh, and no row
        // appears twice.
        assertEquals(TEN_NOTES, texts(page));
    }

    /**
     * Newest first, in the pipe-terminated form texts() returns: note 11 down to note 2.
     */
    private static final String TEN_NOTES = "记录11|记录10|记录9|记录8|记录7|记录6|记录5|记录4|记录3|记录2|";

    /** A customer's page showing the first ten of the customer's eleven notes. */
    static CustomerDetailActivity elevenNotes(String phone) throws Exception {
        loginAs(phone);
        ContactsData customer = customer(phone, "王小明");
        // Notes are added oldest first, so note 11 is the newest and leads the list.
        for (int i = 1; i <= 11; i++) {
            seedNote(customer.getCid(), "记录" + i, null, null);
        }
        CustomerDetailActivity page = open(customer);
        // The pipe is escaped because split takes a regular expression; split also drops the
        // trailing empty string, leaving ten expected notes.
        waitUntil(listShows(page, TEN_NOTES.split("\\|")));
        return page;
    }

    /** The list laid out on a screen shorter than its rows, so it scrolls. */
    static RecyclerView shortList(Activity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recylerView);
        // Both measure specs are 0, UNSPECIFIED with size 0, so the list then takes its size from
        // the layout call.
        list.measure(0, 0);
        // A 300-pixel height holds only a few rows, which leaves room for scrollBy to move.
        list.layout(0, 0, 480, 300);
        return list;
    }

    /** A pull down on the list, as the spinner reports it at the end of its animation. */
    static SwipeRefreshLayout pullDown(Activity activity) throws Exception {
        return pullDown((SwipeRefreshLayout) activity.findViewById(R.id.swipeRefreshLayout));
    }

    /** The edit screen changes a note's text and removes its picture. */
    @Test
    public void noteIsEditedFromItsMenu() throws Exception {
        loginAs("13900000024");
        ContactsData customer = customer("13900000024", "王小明");
        // The note starts with a picture so the edit screen has one to remove.
        seedNote(customer.getCid(), "初次见面", picture(), null);
        CustomerDetailActivity page = open(customer);
        waitUntil(listShows(page, "初次见面"));
        // Position 0 is a date row, so the note itself is position 1.
        menu(page, 1, R.id.menu_edit);
        Menu shown = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        // For this note on the customer's page the relate and convert items are hidden, while edit
        // stays visible.
        assertFalse(shown.findItem(R.id.menu_relate_customer).isVisible());
        assertFalse(shown.findItem(R.id.menu_convert_to_context).isVisible());
        ShadowActivity.IntentForResult edit = shadowOf(page).getNextStartedActivityForResult();
        // The page started the editor for a result; the editor is built from that same intent so
        // it receives the note's extras.
        EditNoteActivity editor = Robolectric.buildActivity(EditNoteActivity.class, edit.intent).setup().get();
        ((EditText) editor.findViewById(R.id.et_note_content)).setText("约了周五签单");
        editor.findViewById(R.id.iv_note_delete_pic).performClick();
        editor.findViewById(R.id.tv_save).performClick();
        waitUntil(toastIs("保存成功！"));
        // A successful save closes the editor.
        assertTrue(editor.isFinishing());
        JsonNode note = ApiServer.notes("13900000024").get(0);
        assertEquals("约了周五签单", note.get("record_content").asText());
        // A removed picture is stored as an empty URL, not as a missing field.
        assertEquals("", note.get("record_img_url_1").asText());
        // The editor's result intent is handed back to the page by hand, so the page can refresh
        // the row.
        shadowOf(page).receiveResult(edit.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        waitUntil(listShows(page, "约了周五签单"));
        // Editing the text also updates the customer's last note in the database.
        assertEquals("约了周五签单", app().getDbUtil().customerFetchById(customer.getId()).getLastNote());
    }

    /** A note keeps one voice and one picture: the edit screen refuses a second of either. */
    @Test
    public void editScreenTakesOneVoiceAndOnePicture() throws Exception {
        loginAs("13900000124");
        ContactsData customer = customer("13900000124", "王小明");
        seedNote(customer.getCid(), "初次见面", null, null);
        CustomerDetailActivity page = open(customer);
        waitUntil(listShows(page, "初次见面"));
        menu(page, 1, R.id.menu_edit);
        ShadowActivity.IntentForResult edit = shadowOf(page).getNextStartedActivityForResult();
        EditNoteActivity editor = Robolectric.buildActivity(EditNoteActivity.class, edit.intent).setup().get();
        speak("明天再联系", 8000);
        editor.findViewById(R.id.iv_speech).performClick();
        View hold = editor.findViewById(R.id.tv_long_press);
        // The first hold records a voice; the second press below must be refused with the
        // one-voice toast.
        hold.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        idle();
        hold.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
        hold.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        assertEquals("只能添加一段语音", ShadowToast.getTextOfLatestToast());
        // Tapping the speech icon again is refused too while a voice is attached.
        editor.findViewById(R.id.iv_speech).performClick();
        assertEquals("只能添加一段语音", ShadowToast.getTextOfLatestToast());
        editor.findViewById(R.id.iv_select_pic).performClick();
        pickPicture(editor);
        // After one picture is picked, opening the picker again is refused with the one-picture
        // toast.
        editor.findViewById(R.id.iv_select_pic).performClick();
        assertEquals("只能添加一张图片", ShadowToast.getTextOfLatestToast());
        editor.findViewById(R.id.tv_save).performClick();
        waitUntil(toastIs("保存成功！"));
        JsonNode note = ApiServer.notes("13900000124").get(0);
        assertEquals("明天再联系", note.get("record_audio_text").asText());
        // A positive image id shows the picked picture was uploaded and linked to the note.
        assertTrue(note.get("record_img_id_1").asInt() > 0);
    }

    /** A voice deleted in the edit screen can be recorded anew; a save that fails keeps the recording for the next save. */
    @Test
    public void editScreenVoiceIsReplacedAndSurvivesFailedSaves() throws Exception {
        String phone = "13900004006";
        loginAs(phone);
        ContactsData customer = customer(phone, "王小明");
        seedNote(customer.getCid(), "初次见面", null, null);
        CustomerDetailActivity page = open(customer);
        waitUntil(listShows(page, "初次见面"));
        menu(page, 1, R.id.menu_edit);
        EditNoteActivity editor = Robolectric.buildActivity(EditNoteActivity.class,
                shadowOf(page).getNextStartedActivityForResult().intent).setup().get();
        View hold = editor.findViewById(R.id.tv_long_press);
        speak("明天再联系", 8000);
        editor.findViewById(R.id.iv_speech).performClick();
        hold.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        idle();
        hold.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
        idle();
        // Deleting the recorded voice frees the single voice slot.
        editor.findViewById(R.id.iv_note_delete_audio).performClick();
        speak("下周签单", 8000);
        editor.findViewById(R.id.iv_speech).performClick();
        hold.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        // Pressing again must now start a recording instead of showing the one-voice toast.
        assertFalse("只能添加一段语音".equals(ShadowToast.getTextOfLatestToast()));
        idle();
        hold.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
        idle();

        // With the session expired on the server, the next save gets a session error back.
        ApiServer.expireSessions(phone);
        editor.findViewById(R.id.tv_save).performClick();
        // The session failure is shown as the error code, a colon and the message.
        waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(ApiServer.E_SESSION + ":"));
        // A failed save keeps the editor open, along with its recording.
        assertFalse(editor.isFinishing());
        offline(true);
        editor.findViewById(R.id.tv_save).performClick();
        // Offline, the save fails with the generic failure toast instead.
        waitUntil(toastIs("修改失败，请稍后重试"));
        offline(false);
        // The app's stored session is replaced because the old one was expired on the server.
        app().getUserObject().setUserSession(ApiServer.newSession(phone));
        editor.findViewById(R.id.tv_save).performClick();
        waitUntil(toastIs("保存成功！"));
        JsonNode note = ApiServer.notes(phone).get(0);
        // The note holds the second recording's words, so the deleted first voice was not saved
        // and the kept one survived two failures.
        assertEquals("下周签单", note.get("record_audio_text").asText());
        assertEquals("#!AMR\n", new String(ApiServer.fileBytes(note.get("record_audio_url").asText()), 0, 6, "US-ASCII"));
    }

    /** A note is deleted from its menu after the confirmation. */
    @Test
    public void noteIsDeletedFromItsMenu() throws Exception {
        loginAs("13900000025");
        ContactsData customer = customer("13900000025", "王小明");
        seedNote(customer.getCid(), "旧记录", null, null);
        seedNote(customer.getCid(), "新记录", null, null);
        CustomerDetailActivity page = open(customer);
        // The newer note is listed first, so the older one sits at position 2 after the date row.
        waitUntil(listShows(page, "新记录", "旧记录"));
        menu(page, 2, R.id.menu_delete);
        // Deleting asks for confirmation first; nothing is removed until the positive button is
        // clicked.
        assertEquals("确定删除吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(toastIs("删除成功"));
        // The deleted row disappears from the list.
        assertEquals("新记录|", texts(page));
        assertEquals(1, ApiServer.notes("13900000025").size());
        assertEquals("新记录", ApiServer.notes("13900000025").get(0).get("record_content").asText());
    }

    /** Rows span the list; deleting the last note of a day keeps the day's other notes and the next day. */
    @Test
    public void deletingTheLastNoteOfADayKeepsTheNotesAboveIt() throws Exception {
        loginAs("13900000125");
        ContactsData customer = customer("13900000125", "王小明");
        seedNote(customer.getCid(), "甲", null, null);
        seedNote(customer.getCid(), "乙", null, null);
        seedNote(customer.getCid(), "丙", null, null);
        CustomerDetailActivity page = open(customer);
        waitUntil(listShows(page, "丙", "乙", "甲"));
        RecyclerView rv = (RecyclerView) page.findViewById(R.id.recylerView);
        // EXACTLY specs force the list to 480 by 4000 pixels, tall enough for all its rows.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 4000);
        for (int i = 0; i < rv.getChildCount(); i++) {
            // Each row, date rows included, must fill the list's full width.
            assertEquals(480, rv.getChildAt(i).getWidth());
        }
        // 甲 as if written the day before: the list is header, 丙, 乙, header, 甲
        ArrayList<NoteData> rows = ReflectionHelpers.getField(rv.getAdapter(), "dataList");
        // A second date row one day (86400 seconds) before the oldest note's createTime, so
        // createTime counts seconds.
        NoteData day = NoteData.newInstance(-1024, rows.get(3).createTime - 86400, rows.get(3).createTime - 86400);
        // Inserted at index 3, just before the oldest note, splitting the rows into two days.
        rows.add(3, day);
        rv.getAdapter().notifyDataSetChanged();
        // Position 2 is the second note, the last note of the first day, just above the inserted
        // date row.
        menu(page, 2, R.id.menu_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(toastIs("删除成功"));
        // Only the deleted note goes: the newest note and the oldest, under its own date row,
        // stay.
        assertEquals("丙|甲|", texts(page));
        assertEquals(2, ApiServer.notes("13900000125").size());
    }

    /** A voice note's words are put before its text, once. */
    @Test
    public void voiceNoteIsTurnedIntoText() throws Exception {
        loginAs("13900000026");
        ContactsData customer = customer("13900000026", "王小明");
        // Empty text and recognised words, so conversion has words to move into the text.
        seedNote(customer.getCid(), "", null, "想了解年金险");
        CustomerDetailActivity page = open(customer);
        waitUntil(hasNote(page));
        menu(page, 1, R.id.menu_convert_to_context);
        // The list shows the marker and the words before the server has saved them.
        assertEquals("[转文字]想了解年金险|", texts(page));
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ApiServer.notes("13900000026").get(0).get("record_content").asText().equals("[转文字]想了解年金险");
            }
        });
        menu(page, 1, R.id.menu_convert_to_context);
        // Converting again adds nothing and shows the already-converted toast.
        assertEquals("已转文字！", ShadowToast.getTextOfLatestToast());
    }

    /** A voice note is downloaded once and played; a picture opens in the image browser. */
    @Test
    public void voiceNotePlaysAndPictureOpens() throws Exception {
        loginAs("13900000027");
        ContactsData customer = customer("13900000027", "王小明");
        seedNote(customer.getCid(), "", picture(), "想了解年金险");
        // Every data source is reported as 1000 ms long with no preparation delay, so the player
        // can prepare it and start.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource ds) {
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
        CustomerDetailActivity page = open(customer);
        waitUntil(hasNote(page));
        final View row = row(page, 1);
        final JsonNode note = ApiServer.notes("13900000027").get(0);
        final NoteListAdapter adapter = (NoteListAdapter) ((RecyclerView) page.findViewById(R.id.recylerView)).getAdapter();
        // Clicking the voice row downloads the audio and starts the adapter's player.
        row.findViewById(R.id.layout_note_voice).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return adapter.mediaPlayer.isPlaying();
            }
        });
        File local = audioFile(note.get("record_audio_url").asText());
        // The local copy must hold exactly the server's bytes.
        assertTrue(Arrays.equals(ApiServer.fileBytes(note.get("record_audio_url").asText()), Files.readAllBytes(local.toPath())));

        row.findViewById(R.id.iv_note_pic).performClick();
        Intent view = shadowOf(page).getNextStartedActivity();
        ImageBrowserActivity browser = Robolectric.buildActivity(ImageBrowserActivity.class, view).setup().get();
        // A single picture shows as image 1 of 1 in the browser.
        assertEquals("1/1", ((TextView) browser.findViewById(R.id.tv_image_index)).getText().toString());
        // The browser gets the note's picture URLs as a serialized list under image_urls.
        assertEquals(Arrays.asList(note.get("record_img_url_1").asText()), view.getSerializableExtra("image_urls"));
    }

    /** The records tab opens all my notes, of every customer, with the customer's name. */
    @Test
    public void recordsTabShowsAllMyNotes() throws Exception {
        loginAs("13900000029");
        seedNote(customer("13900000029", "王小明").getCid(), "甲", null, null);
        // A second customer under the same login, so the notes belong to two customers.
        seedNote(customer("13900000029", "李雷").getCid(), "乙", null, null);
        TabHostActivity tabs = Robolectric.buildActivity(TabHostActivity.class).setup().get();
        // The records tab starts the all-notes list as a plain activity, not for a result.
        tabs.findViewById(R.id.view_goto_records).performClick();
        Intent next = shadowOf(tabs).getNextStartedActivity();
        NoteListActivity notes = Robolectric.buildActivity(NoteListActivity.class, next).setup().get();
        waitUntil(listShows(notes, "乙", "甲"));
        // Row 1 is the newest note, which belongs to the second customer, and its row shows that
        // customer's name.
        assertEquals("李雷", ((TextView) row(notes, 1).findViewById(R.id.tv_contact_name)).getText().toString());
    }

    /** In all my notes a note is related to a customer chosen from the book. */
    @Test
    public void noteIsRelatedToACustomer() throws Exception {
        loginAs("13900000028");
        ContactsData customer = customer("13900000028", "王小明");
        // cid 0 places the note on the server without a customer.
        seedNote(0, "路上遇到的客户", null, null);
        NoteListActivity notes = Robolectric.buildActivity(NoteListActivity.class).setup().get();
        waitUntil(listShows(notes, "路上遇到的客户"));
        menu(notes, 1, R.id.menu_relate_customer);
        ShadowActivity.IntentForResult relate = shadowOf(notes).getNextStartedActivityForResult();
        NoteRelateToCustomerActivity chooser = Robolectric.buildActivity(NoteRelateToCustomerActivity.class, relate.intent).setup().get();
        chooser.findViewById(R.id.tv_confirm).performClick();
        // Confirming with no contact checked only shows a toast and sends nothing.
        assertEquals("没有选取需要关联的联系人哦！", ShadowToast.getTextOfLatestToast());
        ListView list = (ListView) chooser.findViewById(R.id.lv_contacts);
        // The checked row is taken from the adapter directly, without any layout.
        list.getAdapter().getView(1, null, list).findViewById(R.id.layout_checkbox).performClick();
        // drawing the checked row asks for no further redraw
        final int[] redraws = {0};
        list.getAdapter().registerDataSetObserver(new DataSetObserver() {
            public void onChanged() {
                redraws[0]++;
            }
        });
        // Drawing the checked row again must not call notifyDataSetChanged; a change there would
        // start another redraw.
        list.getAdapter().getView(1, null, list);
        assertEquals(0, redraws[0]);
        chooser.findViewById(R.id.tv_confirm).performClick();
        waitUntil(toastIs("更新成功！"));
        // The server note now carries the chosen customer's cid.
        assertEquals(customer.getCid(), ApiServer.notes("13900000028").get(0).get("cid").asInt());
        // Relating also writes the note as the customer's last note locally.
        assertEquals("路上遇到的客户", app().getDbUtil().customerFetchById(customer.getId()).getLastNote());
    }

    /** A note related again to its own customer stays that customer's last note; a relate the server refuses changes nothing. */
    @Test
    public void noteRelatedToItsOwnCustomerStaysItsLastNote() throws Exception {
        String phone = "13900004007";
        loginAs(phone);
        ContactsData customer = customer(phone, "王小明");
        seedNote(customer.getCid(), "约了周五见", null, null);
        // The customer's local row starts with this note as its last note, before the relate.
        customer.setLastNote("约了周五见");
        app().getDbUtil().update(customer);
        NoteListActivity notes = Robolectric.buildActivity(NoteListActivity.class).setup().get();
        waitUntil(listShows(notes, "约了周五见"));
        menu(notes, 1, R.id.menu_relate_customer);
        NoteRelateToCustomerActivity chooser = Robolectric.buildActivity(NoteRelateToCustomerActivity.class,
                shadowOf(notes).getNextStartedActivityForResult().intent).setup().get();
        ListView list = (ListView) chooser.findViewById(R.id.lv_contacts);
        list.getAdapter().getView(1, null, list).findViewById(R.id.layout_checkbox).performClick();

        ApiServer.expireSessions(phone);
        // With the session expired, the relate fails with the session error and the chooser stays
        // open.
        chooser.findViewById(R.id.tv_confirm).performClick();
        waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(ApiServer.E_SESSION + ":"));
        assertFalse(chooser.isFinishing());
        app().getUserObject().setUserSession(ApiServer.newSession(phone));
        chooser.findViewById(R.id.tv_confirm).performClick();
        waitUntil(toastIs("更新成功！"));
        // After the relate that succeeds, the last note is still this note's text.
        assertEquals("约了周五见", app().getDbUtil().customerFetchById(customer.getId()).getLastNote());
    }

    // ---- helpers ----

    /** The speech stand-in's input is in system properties, which outlive one test's application. */
    @Before
    @After
    public void forgetSpeechInput() {
        // Run both before and after each test, so one test's sound and words are never read by
        // another.
        System.clearProperty("speech.pcm");
        System.clearProperty("speech.text");
    }

    /**
     * The running application, for its database and logged-in user.
     */
    static DaqubaoApplication app() {
        return DaqubaoApplication.getInstance();
    }

    /** A customer created on the server and kept in the local book, as the customer list syncs it. */
    static ContactsData customer(String phone, String name) throws Exception {
        ContentValues cv = new ContentValues();
        cv.put("customer_name", name);
        final BaseHttpResponseHandler handler = new BaseHttpResponseHandler();
        // The customer is created on the server as the logged-in user, then the loop waits until
        // the handler reports error code 0.
        APIClient.customerCreate(cv, handler);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return handler.getErrorCode() == 0;
            }
        });
        JsonNode all = ApiServer.customers(phone);
        // The server's list for this phone ends with the customer just created.
        JsonNode created = all.get(all.size() - 1);
        // The local row uses the server's open_cid and cid, so notes seeded with that cid belong
        // to this customer.
        ContactsData customer = new ContactsData(created.get("open_cid").asText(), app().getUserObject().getUserId(), name, "W",
                null, null, null, null, null, created.get("cid").asInt(), 0, 0);
        // Marked as synced so the local row counts as already on the server.
        customer.setSynced(1);
        app().getDbUtil().saveBindingId(customer);
        return customer;
    }

    /** The customer's page as the customer list opens it. */
    static CustomerDetailActivity open(ContactsData customer) {
        // The page reads the customer from the customer extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CustomerDetailActivity.class).putExtra("customer", customer);
        return Robolectric.buildActivity(CustomerDetailActivity.class, intent).setup().get();
    }

    /** What the microphone hears (a tone of the given bytes of 8 kHz 16-bit PCM) and the words recognised. */
    static void speak(String words, int bytes) throws Exception {
        File pcm = File.createTempFile("speech", ".pcm");
        byte[] samples = new byte[bytes];
        // The byte index i steps by 2, so sample n = i/2 has phase n·π/8, a 16-sample period: 500
        // Hz at 8 kHz. For i = 8, sin(π/2) = 1 gives 8000.
        for (int i = 0; i + 1 < samples.length; i += 2) {
            short sample = (short) (8000 * Math.sin(i * Math.PI / 16));
            // Little-endian: low byte first, so 8000 (0x1F40) is written as 0x40, then 0x1F; with
            // an odd size the last byte stays 0.
            samples[i] = (byte) sample;
            samples[i + 1] = (byte) (sample >> 8);
        }
        FileOutputStream out = new FileOutputStream(pcm);
        out.write(samples);
        out.close();
        // The recogniser reads the file path and the words from these properties.
        System.setProperty("speech.pcm", pcm.getPath());
        System.setProperty("speech.text", words);
    }

    /** A note saved on the server as another device of the user would send it. */
    static void seedNote(int cid, String text, String picture, String words) throws Exception {
        String amr = null;
        // A voice note gets an audio file holding only the six-byte AMR header, uploaded with the
        // words.
        if (words != null) {
            File file = File.createTempFile("note", ".amr");
            FileOutputStream out = new FileOutputStream(file);
            out.write("#!AMR\n".getBytes("US-ASCII"));
            out.close();
            amr = file.getPath();
        }
        final NoteOperateHandler handler = new NoteOperateHandler();
        // The cid is sent as a string; 0 places the note without a customer.
        APIClient.addNote("" + cid, text, picture, amr, words, "3", handler);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return handler.getErrorCode() == 0;
            }
        });
    }

    /** A JPEG file as the camera or gallery leaves it. */
    static String picture() throws Exception {
        File file = File.createTempFile("photo", ".jpg");
        // A 64 by 48 bitmap filled blue, compressed at quality 90 into the temporary file.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file.getPath();
    }

    /** Answers the picker the host just opened: the gallery returns a picture, the picker hands it back. */
    static void pickPicture(Activity host) throws Exception {
        ShadowActivity.IntentForResult open = shadowOf(host).getNextStartedActivityForResult();
        // The picker is built from the intent the host used to start it.
        ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class, open.intent).setup().get();
        picker.findViewById(R.id.btn_pick).performClick();
        // Its pick button must open the system gallery with ACTION_PICK.
        Intent gallery = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        // The gallery's answer is a file URI for a new JPEG; the picker must finish once it has
        // it.
        shadowOf(picker).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(picture()))));
        assertTrue(picker.isFinishing());
        // The picker's result is passed back to the host by hand, as when it closes.
        shadowOf(host).receiveResult(open.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
    }

    /** Opens the menu of the list's row and chooses an item. */
    static void menu(Activity activity, int position, int item) {
        // Each row opens its menu from its own edit icon.
        row(activity, position).findViewById(R.id.iv_edit_note).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The item must be visible; choosing a hidden item would not match what a user can tap.
        assertTrue(popup.getMenu().findItem(item).isVisible());
        // The listener is called directly with the item, as a tap on it would do.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    static View row(Activity activity, int position) {
        // texts() lays the list out first, so its rows exist as children; getChildAt returns null
        // for a position past the last row.
        texts(activity);
        return ((RecyclerView) activity.findViewById(R.id.recylerView)).getChildAt(position);
    }

    static File audioFile(String url) {
        // The local audio file is named by the URL's last segment: a URL ending in /a.amr maps to
        // a.amr in the app's audio folder.
        return new File(SystemUtils.getAudioStorageDir(RuntimeEnvironment.getApplication()), url.substring(url.lastIndexOf('/') + 1));
    }

    static MotionEvent touch(int action) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, at point (1, 1) with no meta keys.
        return MotionEvent.obtain(now, now, action, 1, 1, 0);
    }

    /** The note texts the list shows (date rows excluded). */
    static String texts(Activity activity) {
        RecyclerView rv = (RecyclerView) activity.findViewById(R.id.recylerView);
        rv.measure(0, 0);
        // A 480 by 4000 layout fits every row these tests create, so all of them become children.
        rv.layout(0, 0, 480, 4000);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView content = (TextView) rv.getChildAt(i).findViewById(R.id.tv_note_content);
            // Date rows have no visible content view and are skipped; each note adds its text and
            // a pipe, so two notes give "new|old|".
            if (content != null && content.getVisibility() == View.VISIBLE) sb.append(content.getText()).append('|');
        }
        return sb.toString();
    }

    static Callable<Boolean> hasNote(final Activity activity) {
        return new Callable<Boolean>() {
            public Boolean call() {
                // Position 0 is a date row, so a child at position 1 means at least one note is
                // shown.
                return row(activity, 1) != null;
            }
        };
    }

    static Callable<Boolean> listShows(final Activity activity, final String... notes) {
        return new Callable<Boolean>() {
            public Boolean call() {
                StringBuilder sb = new StringBuilder();
                for (String n : notes) sb.append(n).append('|');
                // An exact match, so order and count both matter; with no notes given, this
                // expects an empty list.
                return texts(activity).equals(sb.toString());
            }
        };
    }
}
