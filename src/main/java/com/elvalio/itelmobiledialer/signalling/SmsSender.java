package com.elvalio.itelmobiledialer.signalling;

import com.elvalio.itelmobiledialer.model.SmsRecord;
import com.elvalio.itelmobiledialer.util.ByteArray;

public final class SmsSender {
    SmsRecord smsResult;
    SIPProvider provider;

    private ByteArray lastReceived = new ByteArray();
    volatile int pendingSends = 0;

    public SmsSender(SIPProvider sipProvider) {
        provider = sipProvider;
    }

    public final void handleResponse(ByteArray response) { // parse response. display successfully sent or failed
                                                           // message
        // Check for duplicate requests.
        if (response.equals(lastReceived) || (pendingSends == 0)) {
            return;
        }
        lastReceived.copy(response);

        pendingSends--;

        if (response.length < 2) {
            return;
        }
        int count = 2;
        int responseType = ((0xFF & response.charAt(0)) << 8) | (0xFF & response.charAt(1));
        String number = "";
        while (true) {
            if (!(count < response.length))
                break;
            int attributeType = (0xFF & response.charAt(count++)) << 8;
            attributeType |= 0xFF & response.charAt(count++);
            int attributeLength = (0xFF & response.charAt(count++)) << 8;
            attributeLength |= 0xFF & response.charAt(count++);
            String data = new String(response.arr, response.offset + count, attributeLength);
            count += attributeLength;
            if (attributeType == 0x0102) {
                number = data;
            }
        }

        String resp = "";
        switch (responseType) {
            case 1025:
                resp = resp + "SMS Successfully sent";
                smsResult.status = 0;
                smsResult.number = number;
                provider.smsListener.onSmsResult(smsResult);
                break;
            case 1026:
                resp = resp + ("SMS Could not be sent");
                smsResult.status = 1;
                smsResult.number = number;
                provider.smsListener.onSmsResult(smsResult);
                break;
        }
        if (number.length() > 0) {
            resp = resp + (" to " + number);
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
