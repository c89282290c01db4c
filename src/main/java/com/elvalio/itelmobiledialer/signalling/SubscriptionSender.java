/*
 * Queues presence subscription requests for the numbers in DialerService.contactMap and sends them
 * through SIPProvider.sendSubscription on its own thread. run waits for the contact map, then
 * queues either every contact (when there is no saved lastContacts list) or only the numbers added
 * and removed since that list. After that it stays in sendPending until shutdown. Each entry sits
 * in a synchronized sorted map under a rising counter key and is resent on every pass until
 * removeSubscription drops that key. Type 0 entries carry packed contact bodies or "*", and type 1
 * entries carry one removed number.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.util.Log;

import com.elvalio.itelmobiledialer.service.DialerService;

import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public final class SubscriptionSender extends Thread {

	/**
	 * Keys come from subscriptionCounter and are also passed to sendSubscription, so
	 * removeSubscription can later find the entry by that key; TreeMap ordering makes each pass
	 * send entries in the order they were queued.
	 */
	private SortedMap pendingSubscriptions = Collections.synchronizedSortedMap(new TreeMap());

	private volatile boolean running = false;

	private SIPProvider provider;

	private int subscriptionCounter;

	public SubscriptionSender(SIPProvider p) {

		provider = p;
	}

	/**
	 * Joins the quoted names with commas and ends with the number in angle brackets, e.g. number
	 * 555 with names Ann and Bob gives "Ann","Bob"<555>. If iterating throws, for instance on a
	 * null list, the caught exception leaves the builder as far as it got, possibly empty.
	 */
	private static StringBuilder formatEntryList(String number, List names) {

		StringBuilder entrylist = new StringBuilder();

		try {
			for (String entry : (List<String>) names) {
				if (entrylist.length() != 0)
					entrylist.append(",");
				entrylist.append("\"").append(entry).append("\"");
			}
			entrylist.append("<").append(number).append(">");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return entrylist;
	}

	/**
	 * Interrupting the running thread ends its current sleep in sendPending early, so the new
	 * entry goes out without waiting for the 3 s pause.
	 */
	final void addSubscription(int type, String content) {

		pendingSubscriptions.put(++subscriptionCounter, new PendingSubscription(this, type, content));
		if (running)
			interrupt();
	}

	// packs contacts into subscription bodies shorter than 375 characters
	private void queueContacts(Set names) {

		StringBuilder body = new StringBuilder();
		for (String number : (Set<String>) names) {
			StringBuilder entry = formatEntryList(number, DialerService.contactMap.getNames(number));
			// Each entry is the quoted names, then <number>, then ";". When adding the next entry
			// would reach 375 characters, the current body is queued and a new body starts with
			// that entry. If the first entry is already too long, there is no body to queue yet.
			if (body.length() + entry.length() < 375) {
				body.append(entry).append(";");
			} else {
				if (body.length() != 0)
					pendingSubscriptions.put(++subscriptionCounter, new PendingSubscription(this, 0, body.toString()));
				body.setLength(0);
				body.append(entry).append(";");
			}
		}
		if (body.length() != 0)
			pendingSubscriptions.put(++subscriptionCounter, new PendingSubscription(this, 0, body.toString()));
	}

	// subscribes contacts added since the last run and unsubscribes removed ones
	private void queueContactChanges() {

		pendingSubscriptions.put(++subscriptionCounter, new PendingSubscription(this, 0, "*"));
		ArrayList added = new ArrayList(DialerService.contactMap.getNumbers());
		ArrayList removed = new ArrayList(DialerService.lastContacts);
		// Example: lastContacts [A, B] and current numbers [B, C] give added [C]. removed is cut
		// from the copy made before lastContacts grows, so it becomes [A], and lastContacts ends
		// as [B, C].
		added.removeAll(DialerService.lastContacts);
		queueContacts(new HashSet(added));
		DialerService.lastContacts.addAll(added);
		removed.removeAll(DialerService.contactMap.getNumbers());
		DialerService.lastContacts.removeAll(removed);
		for (int i = 0; i < removed.size(); i++) {
			pendingSubscriptions.put(++subscriptionCounter, new PendingSubscription(this, 1, (String) removed.get(i)));
			if (provider.presenceStore.contains((String) removed.get(i)))
				provider.presenceStore.remove((String) removed.get(i));
		}
	}

	/**
	 * The queue is copied under its lock because a synchronized map must be locked while it is
	 * iterated; sending from the copy lets other threads add or remove entries meanwhile. Sent
	 * entries stay queued. An interrupt from addSubscription or shutdown lands in the catch, and
	 * the loop then re-checks running.
	 */
	private void sendPending() {
		while (running) {
			try {
				if (!SIPProvider.registered)
					sleep(1000);
				SortedMap pending;
				synchronized (pendingSubscriptions) {
					pending = new TreeMap(pendingSubscriptions);
				}
				// Only an empty queue makes the current numbers the new lastContacts and writes
				// them to LAST_CONTACT.txt; that list is what queueContactChanges later diffs
				// against.
				if (pending.size() == 0) {
					DialerService.lastContacts.clear();
					DialerService.lastContacts.addAll(DialerService.contactMap.getNumbers());
					DialerService service = provider.context;
					try (ObjectOutputStream stream = new ObjectOutputStream(service.openFileOutput("LAST_CONTACT.txt", 0))) {
						stream.writeObject(DialerService.lastContacts);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				for (Map.Entry e : (Set<Map.Entry>) pending.entrySet()) {
					if (!running)
						break;
					Integer index = (Integer) e.getKey();
					PendingSubscription action = (PendingSubscription) e.getValue();
					if (action.content.length() != 0) {
						provider.sendSubscription(action.content, action.type, index.intValue());
						Log.i("sipdev", "sipdev testing sending subscription" + action.content + " and type " + action.type);
						sleep(30);
						Log.i("sipdev", "sipdev: sending sub " + index);
					}
				}
				sleep(3000);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Only acts while running. It clears the flag, interrupts any sleep, and joins, so the caller
	 * returns after run has ended.
	 */
	public synchronized final void shutdown() {

		if (running) {
			running = false;

			interrupt();
			try {
				join();
				Log.d("MobileDialer", getName() + " exited successully.");
			} catch (InterruptedException e) {
				Log.e("sipdev", e.getMessage());
			}
		}
	}

	final void removeSubscription(int sid) {

		pendingSubscriptions.remove(sid);
		Log.i("sipdev", "sipdev: removing sub " + sid);
	}

	@Override
	public final void run() {

		running = true;

		// Checks every 100 ms until the contact map exists. A notify on contactLock wakes it
		// sooner; shutdown() ends it.
		while (DialerService.contactMap == null) {
			if (!running)
				return;
			try {
				synchronized (DialerService.contactLock) {
					DialerService.contactLock.wait(100);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// With no saved list, every contact is queued. If there are no contacts at all, a lone "*"
		// entry is queued instead.
		if (DialerService.lastContacts == null || DialerService.lastContacts.size() == 0) {
			DialerService.lastContacts = new ArrayList(DialerService.contactMap.getNumbers());
			queueContacts(DialerService.contactMap.getNumbers());
			if (pendingSubscriptions.size() == 0) {
				pendingSubscriptions.put(++subscriptionCounter, new PendingSubscription(this, 0, "*"));
			}
		} else {
			queueContactChanges();
		}
		this.sendPending();
	}
}
