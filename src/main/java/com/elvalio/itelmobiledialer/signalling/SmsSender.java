/*
 * Starts one SmsSendThread per outgoing message and matches server replies to the sends still
 * waiting. handleResponse parses a reply and picks the pending record with the same number, or
 * else the oldest. It removes that record, sets status 0 for reply type 1025 or 1 for 1026, calls
 * smsListener and shows a message.
 */
package com.elvalio.itelmobiledialer.signalling;

import com.elvalio.itelmobiledialer.model.SmsRecord;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class SmsSender {
    SIPProvider provider;

    /**
     * The last reply handled, used to drop exact repeats; sendSms resets it, so an identical reply
     * to a new message is not discarded.
     */
    private ByteArray lastReceived = new ByteArray();
    /** The record of each send awaiting its answer, oldest first; whoever removes one reports it. */
    final Queue<SmsRecord> pendingSends = new ConcurrentLinkedQueue<>();

    public SmsSender(SIPProvider sipProvider) {
        provider = sipProvider;
    }

    public final void handleResponse(ByteArray response) { // parse response. display successfully sent or failed
                                                           // message
        // Check for duplicate requests.
        if (response.equals(lastReceived) || pendingSends.isEmpty()) {
            return;
        }
        lastReceived.copy(response);

        if (response.length < 2) {
            return;
        }
        // After the 2-byte type come attributes laid out as SmsSendThread writes them; only
        // 0x0102, the address attribute, is kept. E.g. leading bytes 0x04 0x01 give type 1025.
        int count = 2;
        int responseType = ((0xFF & response.charAt(0)) << 8) | (0xFF & response.charAt(1));
        String number = "";
        while (count < response.length) {
            int attributeType = (0xFF & response.charAt(count++)) << 8;
            attributeType |= 0xFF & response.charAt(count++);
            int attributeLength = (0xFF & response.charAt(count++)) << 8;
            attributeLength |= 0xFF & response.charAt(count++);
            // The String(byte[], int, int) constructor decodes with the platform default charset.
            String data = new String(response.arr, response.offset + count, attributeLength);
            count += attributeLength;
            if (attributeType == 0x0102) {
                number = data;
            }
        }

        // the send it answers: the one to its number, else the oldest
        SmsRecord smsResult = pendingSends.peek();
        for (SmsRecord send : pendingSends) {
            if (send.number.equals(number)) {
                smsResult = send;
                break;
            }
        }
        // remove fails when SmsSendThread's timeout took the record first; the reply is then
        // dropped without a message.
        if (smsResult == null || !pendingSends.remove(smsResult)) {
            return;
        }
        String resp = "";
        // Any other type still consumes the record but calls no listener, and shows only " to
        // <number>" or an empty text.
        switch (responseType) {
            case 1025:
                resp = resp + "SMS Successfully sent";
                smsResult.status = 0;
                smsResult.number = number;
                provider.smsListener.onSmsResult(smsResult);
                break;
            case 1026:
                resp = resp + "SMS Could not be sent";
                smsResult.status = 1;
                smsResult.number = number;
                provider.smsListener.onSmsResult(smsResult);
                break;
        }
        if (number.length() > 0) {
            resp = resp + " to " + number;
        }
        provider.context.showMessage(resp);
    }

    public final void sendSms(String number, String smsText) {
        if ((number == null) || (number.length() == 0)) {
            return;
        }
        lastReceived.reset();

        (new SmsSendThread(this, number, smsText)).start();

    }
}
