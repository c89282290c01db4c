/*
 * Sends SMS from the registered service and checks the reported status, the toasts and the rows in
 * the app's messages table. start() wraps the provider's smsListener so each result's status is
 * appended to statuses before the original listener handles it. messages() dumps the table as
 * number|content|type lines in insertion order.
 */
package com.elvalio.itelmobiledialer.signalling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.elvalio.itelmobiledialer.SwitchTestBase;
import com.elvalio.itelmobiledialer.database.DatabaseHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

public class SmsTest extends SwitchTestBase {

    /**
     * A copy-on-write list, so appends from the listener and reads by the test need no lock.
     */
    private final List<Integer> statuses = new CopyOnWriteArrayList<>();

    private SmsSender start() throws Exception {
        SIPProvider provider = startService("1001", "secret").sipProvider;
        SIPProvider.SmsListener store = provider.smsListener;
        provider.smsListener = record -> {
            statuses.add(record.status);
            store.onSmsResult(record);
        };
        waitFor(() -> SIPProvider.registered, 15000);
        return provider.smsSender;
    }

    @Test
    public void acceptedAndRefusedSmsAreReportedAndStored() throws Exception {
        newSwitch().start();
        SmsSender sender = start();
        sender.sendSms("15550001", "hello");
        waitFor(() -> ShadowToast.showedToast("SMS Successfully sent to 15550001"), 5000);
        Thread.sleep(3000); // the sending thread ends 3 s after its request
        sender.sendSms("5550002", "hi");
        waitFor(() -> ShadowToast.showedToast("SMS Could not be sent to 5550002"), 5000);
        // The accepted message gives status 0 and the refused one 1, in sending order.
        assertEquals(List.of(0, 1), statuses);
        // Both rows are stored with messagetype 0, whatever their outcome.
        assertEquals("15550001|hello|0\n5550002|hi|0\n", messages());
        assertTrue(sw.log.contains("SMS 15550001 hello 1025"));
    }

    @Test
    public void unansweredSmsIsReportedAfterItsTriesAndStored() throws Exception {
        // (int)(Math.random() * 250) is 0 to 249, so the address ends in 1 to 250.
        newSwitch().settings.setProperty("smsServerIP", "127.1.0." + (1 + (int) (Math.random() * 250)));
        sw.start();
        start().sendSms("15550001", "hello");
        // String.valueOf turns a missing toast into "null" so startsWith cannot throw. This
        // toast's text starts with a lowercase "could".
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("SMS could not be sent to 15550001"), 12000);
        assertEquals(List.of(1), statuses);
        assertEquals("15550001|hello|0\n", messages());
    }

    @Test
    public void twoSmsInFlightAreEachReportedWithTheirOwnMessage() throws Exception {
        newSwitch().start();
        SmsSender sender = start();
        sender.sendSms("15550001", "hello");
        sender.sendSms("5550002", "hi");
        waitFor(() -> statuses.size() == 2, 5000);
        // The results are sorted and compared as a set, since the two sends may finish in either
        // order.
        assertEquals(List.of("15550001|hello|0", "5550002|hi|0"), messages().lines().sorted().collect(Collectors.toList()));
        assertEquals(Set.of(0, 1), Set.copyOf(statuses));
    }

    private String messages() {
        StringBuilder text = new StringBuilder();
        Cursor c = DatabaseHelper.getInstance(app).getReadableDatabase().rawQuery("SELECT number, messagecontent, messagetype FROM messages ORDER BY _id", null);
        while (c.moveToNext())
            text.append(c.getString(0)).append('|').append(c.getString(1)).append('|').append(c.getInt(2)).append('\n');
        c.close();
        return text.toString();
    }
}
