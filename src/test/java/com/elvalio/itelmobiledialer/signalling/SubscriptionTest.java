/*
 * Checks that contact changes reach sw as SUBSCRIBE and UNSUBSCRIBE requests and that presence
 * answers mark app users. It also checks that a SubscriptionSender shut down before contacts are
 * loaded ends. The first test registers ContactsProviderStub, adds contacts and seeds
 * LAST_CONTACT.txt as the previous run's list. It then starts the service and reads sw.log;
 * saved() reads that file back.
 */
package com.elvalio.itelmobiledialer.signalling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.ContactsContract;

import com.elvalio.itelmobiledialer.SwitchTestBase;
import com.elvalio.itelmobiledialer.database.DatabaseHelper;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.stubs.ContactsProviderStub;
import com.elvalio.itelmobiledialer.stubs.HostRunner;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class SubscriptionTest extends SwitchTestBase {

    @Test
    public void contactChangesAreSubscribedInShortBodiesUntilAnsweredAndPresenceRecordsAppNumbers() throws Exception {
        newSwitch().start();
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        // A 90-character name makes every entry long, so the six numbers cannot share one body.
        String longName = "x".repeat(90);
        List<String> numbers = List.of("1002", "15550001", "15550002", "15550003", "15550004", "15550009");
        for (String number : numbers)
            HostRunner.addContact(app, longName + number, number);
        // "+1002" compares equal to 1002, so Bob joins the same entry, as the check on bodies
        // below expects.
        HostRunner.addContact(app, "Bob", "+1002");
        // the last run subscribed 15550009 and 999, which is no contact any more
        try (ObjectOutputStream out = new ObjectOutputStream(app.openFileOutput("LAST_CONTACT.txt", 0))) {
            out.writeObject(new ArrayList<>(List.of("15550009", "999")));
        }
        DialerService s = startService("1001", "secret");
        // the baseline is saved once every queued entry is answered
        waitFor(() -> saved().equals(new HashSet<>(numbers)), 12000);
        List<String> sent = sw.log.stream().filter(l -> l.matches("(UN)?SUBSCRIBE .*")).collect(Collectors.toList());
        assertEquals("SUBSCRIBE 1001 *", sent.get(0));
        assertEquals("UNSUBSCRIBE 1001 999", sent.get(3));
        assertEquals(4, sent.size());
        String bodies = sent.get(1) + sent.get(2);
        // 15 is the length of "SUBSCRIBE 1001 ", so each body must be under 375 characters.
        assertTrue(sent.get(1).length() - 15 < 375 && sent.get(2).length() - 15 < 375);
        assertTrue(bodies.contains("\"" + longName + "1002\",\"Bob\"<1002>;"));
        for (String number : numbers)
            assertEquals(number, !number.equals("15550009"), bodies.contains("<" + number + ">;"));
        waitFor(() -> s.sipProvider.presenceStore.contains("1002"), 2000);
        assertEquals(List.of("1002"), DatabaseHelper.getInstance(app).getAppContactNumbers());
    }

    @Test
    public void senderShutDownBeforeTheContactsAreLoadedEnds() throws Exception {
        DialerService.contactMap = null;
        SubscriptionSender sender = new SubscriptionSender(null);
        sender.start();
        waitFor(() -> sender.getState() == Thread.State.TIMED_WAITING, 2000);
        // shutdown runs on another thread and its join is bounded, so a hang fails the test
        // instead of blocking it.
        Thread stop = new Thread(sender::shutdown);
        stop.start();
        stop.join(2000);
        assertFalse(sender.isAlive());
    }

    private Set<Object> saved() {
        try (ObjectInputStream in = new ObjectInputStream(app.openFileInput("LAST_CONTACT.txt"))) {
            return new HashSet<Object>((List<?>) in.readObject());
        } catch (Exception e) {
            return Set.of();
        }
    }
}
