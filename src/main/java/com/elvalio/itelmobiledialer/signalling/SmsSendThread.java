/*
 * Builds one binary SMS request from the destination, the text and the session values held by
 * SIPProvider. It sends the request by UDP to the proxy up to three times and reports a failure if
 * no reply arrives. It works with SmsSender through pendingSends: this thread adds its SmsRecord,
 * and SmsSender.handleResponse removes it when a reply comes. Whichever side succeeds in removing
 * the record reports the result, so each send is reported once.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.text.Html;

import com.elvalio.itelmobiledialer.model.SmsRecord;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.mobiledialer.number1calls_1525924800080_P92844.R;

final class SmsSendThread extends Thread {
    final SmsSender sender;
    private String destination;
    private String message;

    public SmsSendThread(SmsSender sender, String destination, String message) {
        super();
        this.sender = sender;
        this.destination = destination;
        this.message = message;
    }

    @Override
    public final void run() {
        SmsRecord smsResult = new SmsRecord();
        smsResult.number = destination;
        smsResult.time = System.currentTimeMillis();
        smsResult.text = message;

        // Layout: two header bytes, a 2-byte big-endian length, then attributes. Each attribute is
        // written as a 2-byte ID (0x01, type), a 2-byte big-endian length and the value bytes.
        ByteArray smsRequest = new ByteArray(2000);
        ByteArray tmpBa;
        // Initial Header
        smsRequest.appendByte(0x01);
        smsRequest.appendByte(0x01);

        smsRequest.appendByte(0x00).appendByte(0x00); // Frame length, filled in below

        smsRequest.appendByte(0x01); // AttributeID
        smsRequest.appendByte(0x04); // AttributeID
        smsRequest.appendByte((sender.provider.sessionId.length >> 8) & 0xFF); // Attribute Length
        smsRequest.appendByte(sender.provider.sessionId.length & 0xFF); // Attribute Length
        smsRequest.append(sender.provider.sessionId); // sessionId

        smsRequest.appendByte(0x01); // AttributeID
        smsRequest.appendByte(0x05); // AttributeID
        smsRequest.appendByte((sender.provider.messageId.length >> 8) & 0xFF); // Attribute Length
        smsRequest.appendByte(sender.provider.messageId.length & 0xFF); // Attribute Length
        smsRequest.append(sender.provider.messageId); // messageId

        // Authorization
        if (sender.provider.context.getString(R.string.sms_auth).equalsIgnoreCase("true")) {
            smsRequest.appendByte(0x01); // AttributeID
            smsRequest.appendByte(0x07); // AttributeID
            smsRequest.appendByte((sender.provider.authToken.length >> 8) & 0xFF); // Attribute Length
            smsRequest.appendByte(sender.provider.authToken.length & 0xFF); // Attribute Length
            smsRequest.append(sender.provider.authToken);
        }

        // Attribute 0x0106 is written in both branches; with no correlationId, the messageId bytes
        // are reused as its value.
        if (sender.provider.correlationId.length == 0) {
            smsRequest.appendByte(0x01); // AttributeID
            smsRequest.appendByte(0x06); // AttributeID
            smsRequest.appendByte((sender.provider.messageId.length >> 8) & 0xFF); // Attribute Length
            smsRequest.appendByte(sender.provider.messageId.length & 0xFF); // Attribute Length
            smsRequest.append(sender.provider.messageId); // Correlation ID
                                                          // required
        } else {
            smsRequest.appendByte(0x01); // AttributeID
            smsRequest.appendByte(0x06); // AttributeID
            smsRequest.appendByte((sender.provider.correlationId.length >> 8) & 0xFF); // Attribute Length
            smsRequest.appendByte(sender.provider.correlationId.length & 0xFF); // Attribute Length
            smsRequest.append(sender.provider.correlationId); // Correlation ID required
        }

        // SMS Address Information
        smsRequest.appendByte(0x01); // AttributeID
        smsRequest.appendByte(0x02); // AttributeID

        // The length field is taken from the ByteArray form of the number, not from
        // String.length().
        tmpBa = new ByteArray(destination);
        smsRequest.appendByte((tmpBa.length >> 8) & 0xFF); // Attribute Length
        smsRequest.appendByte(tmpBa.length & 0xFF); // Attribute Length
        smsRequest.append(tmpBa); // Phone number of destination

        smsRequest.appendByte(0x01); // AttributeID
        smsRequest.appendByte(0x03); // AttributeID
        tmpBa = new ByteArray(message);
        smsRequest.appendByte((tmpBa.length >> 8) & 0xFF); // Attribute Length
        smsRequest.appendByte(tmpBa.length & 0xFF); // Attribute Length
        smsRequest.append(tmpBa); // SMS Text

        // Back-fills the frame length as everything after the first four bytes. E.g. a 120-byte
        // frame stores 116: arr[2]=0x00 and arr[3]=0x74.
        smsRequest.arr[2] =
                (byte) (((smsRequest.length - 4) >> 8) & 0xFF);
        smsRequest.arr[3] =
                (byte) ((smsRequest.length - 4) & 0xFF);

        // Queued before the first send, so a reply that arrives quickly still finds the record.
        sender.pendingSends.add(smsResult);
        // Each try sends a fresh copy of the frame, then waits 3 s and stops early once the record
        // is gone, so giving up takes about 9 s.
        for (int tries = 0; tries < 3; tries++) {
            ByteArray toSend = new ByteArray(2000);
            toSend.copy(smsRequest);
            sender.provider.sendPacket(sender.provider.udpSocket,
                    toSend, sender.provider.proxyAddress);

            try {
                Thread.sleep(3000);
                if (!sender.pendingSends.contains(smsResult)) { // response received
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // remove returns true only if handleResponse has not already taken the record; the HTML
        // text is flattened to plain text for showMessage, and status 1 marks failure as in
        // SmsSender.
        if (sender.pendingSends.remove(smsResult)) { // response not received!!
            String msg = "<p>SMS could not be sent to " + destination + "</p><p>No response from Server!!</p>";
            msg = Html.fromHtml(msg).toString();
            sender.provider.context.showMessage(msg);
            smsResult.status = 1;
            smsResult.number = destination;
            sender.provider.smsListener.onSmsResult(smsResult);
        }
    }
}
