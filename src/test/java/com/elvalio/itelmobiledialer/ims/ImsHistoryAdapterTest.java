/*
 * Robolectric tests of the messages history screen. Each test writes rows straight into the app
 * database's messages and imsgroups tables, adds one contact through ContactsProviderStub, and
 * launches MainActivity with the history fragment as its content. The history loads on a
 * background thread, so every launch waits for loading to end and drains the main looper before
 * rows are checked. The tests cover one row per conversation with day headers, contact and group
 * names, unread badges, selection mode and paging.
 */
package com.elvalio.itelmobiledialer.ims;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.MainActivity;
import com.elvalio.itelmobiledialer.database.DatabaseHelper;
import com.elvalio.itelmobiledialer.stubs.ContactsProviderStub;
import com.elvalio.mobiledialer.number1calls_1525924800080_P92844.R;

import java.util.GregorianCalendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The h1000dp qualifier gives a tall screen, so the list lays out every row the tests read with
 * getChildAt.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class ImsHistoryAdapterTest {
    private static final long DAY = 24 * 3600 * 1000L;
    private final long now = System.currentTimeMillis();

    @Before
    public void addContact() {
        // Registers the stub under the contacts authority so that the app's contact queries reach
        // it. The second insert reuses the values, keeping raw_contact_id and replacing only
        // mimetype and data1.
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put("account_name", "phone");
        long raw = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, values));
        values = new ContentValues();
        values.put("raw_contact_id", raw);
        values.put("mimetype", "vnd.android.cursor.item/name");
        values.put("data1", "Alice");
        resolver.insert(ContactsContract.Data.CONTENT_URI, values);
        values.put("mimetype", "vnd.android.cursor.item/phone_v2");
        // The stored number has a leading plus that the messages lack, yet the first row still
        // shows Alice for 15550001.
        values.put("data1", "+15550001");
        resolver.insert(ContactsContract.Data.CONTENT_URI, values);
    }

    @Test
    public void launcherShowsOneRowPerConversationUnderDayHeaders() throws Exception {
        // Five messages make four conversations. Both 15550001 messages collapse into one row,
        // whose badge counts its single unread message.
        message("15550001", null, now, 1);
        message("15550001", null, now - 400 * DAY, 0);
        message("15550002", null, now - 1, 0);
        message("15550003", "g1", now - DAY, 0);
        // GregorianCalendar months count from zero, so month 2 is March and the header reads "01,
        // Mar 2020".
        message("15550004", null, new GregorianCalendar(2020, 2, 1, 12, 0).getTimeInMillis(), 0);
        ContentValues group = new ContentValues();
        group.put("groupid", "g1");
        group.put("name", "Friends");
        // Two members, shown as "2 Participants" under the group name.
        group.put("members", "15550003,15550005");
        db().insert("imsgroups", null, group);
        ImsActivity history = launch();

        assertEquals(4, history.listView.getChildCount());
        assertRow(history, 0, "Today", "Alice", "15550001", "1");
        // This row falls on the same day as the row above, so no header repeats. A number with no
        // contact shows "Unknown".
        assertRow(history, 1, null, "15550002", "Unknown", null);
        assertRow(history, 2, "Yesterday", "Friends", "2 Participants", null);
        assertRow(history, 3, "01, Mar 2020", "15550004", "Unknown", null);
    }

    @Test
    public void selectionBoxesAndClicksFollowTheSelection() throws Exception {
        message("15550001", null, now, 0);
        message("15550003", "g1", now - 1, 0);
        ImsActivity history = launch();
        // Added before selection mode starts, so the group's box comes up checked once the long
        // click turns the boxes on.
        history.selectedGroupIds.add("g1");
        assertEquals(View.GONE, box(history, 0).getVisibility());
        // A long click on any row enters selection mode, and idle() runs the work that click
        // posted to the main looper before the boxes are read.
        history.listView.getChildAt(1).findViewById(R.id.pcl_content).performLongClick();
        idle();
        CheckBox first = box(history, 0), group = box(history, 1);
        assertEquals(View.VISIBLE, first.getVisibility());
        assertFalse(first.isChecked());
        assertTrue(group.isChecked());

        // In selection mode a click toggles the row's box and records the number rather than
        // opening the conversation.
        history.listView.getChildAt(0).findViewById(R.id.pcl_content).performClick();
        assertTrue(first.isChecked());
        assertTrue(history.selectedNumbers.contains("15550001"));
        group.setChecked(false);
        assertTrue(history.selectedGroupIds.isEmpty());

        // A second long click leaves selection mode, after which a click opens an smsto: intent
        // for the row's number.
        history.listView.getChildAt(0).findViewById(R.id.pcl_content).performLongClick();
        idle();
        assertEquals(View.GONE, box(history, 0).getVisibility());
        history.listView.getChildAt(0).findViewById(R.id.pcl_content).performClick();
        assertEquals("smsto:15550001", shadowOf(history.getActivity()).getNextStartedActivity().getDataString());
    }

    @Test
    public void bindingTheLastLoadedRowLoadsTheNextPage() throws Exception {
        // Each number is distinct and the dates fall, so every message is its own conversation and
        // the first page holds exactly PAGE_SIZE rows.
        for (int i = 0; i < ImsActivity.PAGE_SIZE + 5; i++)
            message("1555100" + i, null, now - i, 0);
        ImsActivity history = launch();
        ListAdapter adapter = history.listView.getAdapter();
        assertEquals(ImsActivity.PAGE_SIZE, adapter.getCount());
        // Binding the next-to-last loaded row leaves loading false, while binding the last one
        // starts loading the next page.
        adapter.getView(ImsActivity.PAGE_SIZE - 2, null, history.listView);
        assertFalse(history.loading);
        adapter.getView(ImsActivity.PAGE_SIZE - 1, null, history.listView);
        assertTrue(history.loading);
        waitForRows(history);
        assertEquals(ImsActivity.PAGE_SIZE + 5, history.listView.getAdapter().getCount());
    }

    private static android.database.sqlite.SQLiteDatabase db() {
        return DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    private static void message(String number, String groupId, long date, int unread) {
        ContentValues values = new ContentValues();
        values.put("number", number);
        values.put("messagecontent", "hello");
        values.put("messagetype", 1);
        values.put("date", date);
        values.put("groupid", groupId);
        values.put("unread", unread);
        db().insert("messages", null, values);
    }

    private static ImsActivity launch() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ImsActivity history = (ImsActivity) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        waitForRows(history);
        return history;
    }

    // The history loads on a background thread and hands its rows over on the main looper.
    private static void waitForRows(ImsActivity history) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about 5 seconds, draining the main looper each round so
        // the handover can run. If loading never ends it returns quietly and leaves the asserts to
        // fail.
        for (int i = 0; i < 500 && history.loading; i++) {
            Thread.sleep(10);
            idle();
        }
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static CheckBox box(ImsActivity history, int row) {
        return (CheckBox) history.listView.getChildAt(row).findViewById(R.id.item_select);
    }

    // header null: no header above the row; badge null: no unread badge
    private static void assertRow(ImsActivity history, int row, String header, String name, String number, String badge) {
        View view = history.listView.getChildAt(row);
        assertEquals(header == null ? View.GONE : View.VISIBLE, view.findViewById(R.id.header).getVisibility());
        if (header != null)
            assertEquals(header, text(view, R.id.pcl_header));
        assertEquals(name, text(view, R.id.pcl_name));
        assertEquals(number, text(view, R.id.pcl_number));
        assertEquals(badge == null ? View.GONE : View.VISIBLE, view.findViewById(R.id.notification).getVisibility());
        if (badge != null)
            assertEquals(badge, text(view, R.id.notification));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
