/*
 * Holds the settings a dialer receives from its server: feature flags, server addresses and ports,
 * framing bytes, numeric tuning values and ordered protocol preference lists for media and
 * signaling. The constructor calls reset(), which sets the defaults. reset() gives some buffer
 * fields new objects and clears the others in place. Each protocol list works as a queue whose
 * first entry is the current protocol, with "UDP" when the list is empty. Shifting removes the
 * head only while another entry remains, so the last entry always stays. The header, footer and
 * RTP-header length getters return 0 while those arrays are null.
 */
package com.elvalio.itelmobiledialer.signalling;

import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.Serializable;
import java.util.ArrayList;

public class StunInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * VOIP starts true and the other flags false. reset() restores the same values for every flag
     * except RATE and SUPPORT, which it leaves unchanged.
     */
    public boolean VOIP = true;
    public boolean SMS = false;
    public boolean TOPUP = false;
    public boolean IM = false;
    public boolean CALLTHROUGH = false;
    public boolean AUTO_PROVISION = false;
    public boolean CALLBACK = false;
    public boolean LOCATION = false;
    public boolean ADVERTISEMENT = false;
    public boolean VAS = false;
    public boolean FAX = false;
    public boolean VIDEO = false;
    public boolean FILE_TRANSFER = false;
    public boolean IVR = false;
    public boolean RATE = false;
    public boolean SUPPORT = false;

    /**
     * reset() replaces this and the other address and extension buffers with new 50-, 16- or
     * 20-byte objects.
     */
    public ByteArray AUTOSIGNUP_IP;
    public int AUTOSIGNUP_PORT;
    /**
     * A value of 0 counts as invalid in isSwitchIpIntInvalid.
     */
    public int switchIPInt;
    public int serverMinRandomLength, serverMaxRandomLength;
    public ByteArray SWITCH_IP;
    public int SWITCH_PORT;
    public ByteArray moneyTransferIP;
    public int moneyTransferPort;
    public int audioSetting = 0;
    public boolean allowIncomingCall = true;
    public boolean allowIMEISend;
    public ByteArray IVR_EXTENSION;
    public ByteArray VOICE_MAIL_EXTENSION;
    public ByteArray SUPPORT_EXTENSION;
    public ByteArray operatorName;
    /**
     * Null until set; getHeaderLength then returns 0, and the TCP balance framing sends no header
     * bytes.
     */
    public ByteArray HEADER;
    public ByteArray FOOTER;
    public ByteArray RTP_HEADER;
    public ByteArray imeiNumber;
    public ByteArray autoUpdateUrl;
    public ByteArray dialerVersion;
    public ByteArray profilePictureBaseUrl;
    public ByteArray defaultAccessNumber;
    public ByteArray defaultLanguage;

    public ByteArray keys;
    public boolean useTCPforRTP, useTCPforSignaling;
    public int jitterBufferLength;
    /**
     * Volatile so a change written by one thread is visible to others without locking.
     */
    public volatile boolean randomOutgoingPacket;
    public int duplicateOutgoingPacket;
    public int OUTGOING_FRAME_PER_PACKET;
    public int useXorRTP;
    public boolean useXorEncoding;
    public int byteSaver;
    public int DID_DTMF_DELAY;

    public int DID_AUTHENTICATION_TYPE;
    public int useOneByteSequence;
    public int ADVERTISEMENT_DELAY;
    public boolean DID_HAS_HASH_AFTER_DIALED;
    public boolean DID_HAS_HASH_AFTER_PASS;
    public boolean DID_HAS_HASH_AFTER_PIN;
    public boolean DID_HAS_HASH_AFTER_LANGUAGE;
    public int sendDummyBigFrame;
    public int rateServerIP, rateServerPort;
    public int balanceServerIP, balanceServerPort;
    public int outboundServerIP, outboundServerPort;
    public int smsServerIP, smsServerPort;
    public int mobileTopUpServerIP, mobileTopUpServerPort;
    public int enableSocialBypass, socialPacketSendingLimit, socialMediaSocketCount;
    public int signupInt;
    /**
     * Untyped lists; the protocol getters cast entries of the two protocol lists to String.
     */
    public ArrayList operatorWebsite = new ArrayList();
    public ArrayList accessNumbers = new ArrayList();
    public ArrayList country = new ArrayList();
    public ArrayList languageId = new ArrayList();
    public ArrayList language = new ArrayList();
    public ArrayList advertisementTexts = new ArrayList();
    public ArrayList signupNumbers = new ArrayList();
    public boolean mandatoryAutoUpdate;
    /**
     * Fixed-capacity buffers created once; reset() clears them in place rather than replacing
     * them.
     */
    public ByteArray mandatoryUpdateReason = new ByteArray(500);
    public ByteArray billingUrl = new ByteArray(500);
    public ByteArray autoSignupSMSContent = new ByteArray(160);
    public ByteArray encodeExtension = new ByteArray(500);
    public int e2eSupport;
    public int useFixedPortMedia;

    public int dialerMinRandomLength, dialerMaxRandomLength;
    public int maxNumberOfTLSConnection, maxNumberOfTCPConnection;
    /**
     * Index 0 is the current protocol and index 1 the next; for example ["TCP","TLS"] gives
     * current "TCP" and next "TLS".
     */
    public ArrayList dialerProtocolSequenceMedia = new ArrayList();
    public ArrayList dialerProtocolSequenceSignaling = new ArrayList();
    /**
     * Package-private, unlike the neighbouring fields; reset() clears them and toString prints
     * them.
     */
    ByteArray dialerProtocolSequenceMediaResp = new ByteArray(500);
    ByteArray dialerProtocolSequenceSignalingResp = new ByteArray(500);
    public int tcpBase64Port;
    public ByteArray tcpEncodeExtension = new ByteArray(500);
    public int terVoiceGain, orgVoiceGain;
    public ArrayList alternateSignallingAddress = new ArrayList();
    public int signallingPacketSendingLimit;
    public int networkType;


    public StunInfo() {
        reset();
    }

    public String getCurrentMediaProtocol() {
        // Example: an empty list gives "UDP"; ["TLS","UDP"] gives "TLS".
        return dialerProtocolSequenceMedia.size() > 0 ? (String) dialerProtocolSequenceMedia.get(0) : "UDP";
    }

    public String getCurrentSignalingProtocol() {
        return dialerProtocolSequenceSignaling.size() > 0 ? (String) dialerProtocolSequenceSignaling.get(0) : "UDP";
    }

    public int getFooterLength() {
        return FOOTER == null ? 0 : FOOTER.length;
    }

    public int getHeaderLength() {
        return HEADER == null ? 0 : HEADER.length;
    }

    public String getNextMediaProtocol() {
        // Returns "" rather than "UDP" when there are fewer than two entries, so callers can tell
        // that no alternative exists.
        return dialerProtocolSequenceMedia.size() > 1 ? (String) dialerProtocolSequenceMedia.get(1) : "";
    }

    public String getNextSignallingProtocol() {
        return dialerProtocolSequenceSignaling.size() > 1 ? (String) dialerProtocolSequenceSignaling.get(1) : "";
    }

    public int getRtpHeaderLength() {
        return RTP_HEADER == null ? 0 : RTP_HEADER.length;
    }

    public boolean invalidSwitchIpAndPort() {
        // Checks the byte-buffer form of the switch address, while isSwitchIpIntAndPortInvalid
        // checks the integer form; both share the port check.
        return isSwitchIpInvalid() || isSwitchPortInvalid();
    }

    public boolean isAutoSignupIpInvalid() {
        // AUTOSIGNUP_IP is never null after construction, because reset() always allocates it.
        return AUTOSIGNUP_IP.length==0;
    }

    public boolean isSwitchIpIntAndPortInvalid() {
        return isSwitchIpIntInvalid() || isSwitchPortInvalid();
    }

    public boolean isSwitchIpIntInvalid() {
        return switchIPInt == 0;
    }

    public boolean isSwitchIpInvalid() {
        return SWITCH_IP.length==0;
    }

    public boolean isSwitchPortInvalid() {
        return SWITCH_PORT == 0;
    }

    /**
     * Restores defaults for most fields. Some fields, such as switchIPInt, AUTOSIGNUP_PORT and the
     * server IP integers, are not touched and keep their values. Any exception is printed and the
     * remaining assignments are skipped.
     */
    public void reset() {
        try {

            // New objects, so any reference held elsewhere to an old buffer keeps its old
            // contents.
            AUTOSIGNUP_IP = new ByteArray(50);
            SWITCH_IP = new ByteArray(50);
            moneyTransferIP = new ByteArray(50);
            IVR_EXTENSION = new ByteArray(16);
            VOICE_MAIL_EXTENSION = new ByteArray(16);
            SUPPORT_EXTENSION = new ByteArray(16);
            operatorName = new ByteArray(50);
            // Set to null rather than emptied; the length getters treat null as length 0.
            HEADER = null;
            FOOTER = null;
            RTP_HEADER = null;
            imeiNumber = new ByteArray(20);
            autoUpdateUrl = new ByteArray(200);
            dialerVersion = new ByteArray(20);
            profilePictureBaseUrl = new ByteArray(100);
            defaultAccessNumber = new ByteArray(50);
            defaultLanguage = new ByteArray(20);

            // placeholder key bytes
            keys = new ByteArray(7);
            keys.arr[0] = 0x00;
            keys.arr[1] = 0x00;
            keys.arr[2] = 0x00;
            keys.arr[3] = 0x00;
            keys.arr[4] = 0x00;
            keys.arr[5] = 0x00;
            keys.arr[6] = 0x00;
            keys.length = 7;
            useTCPforRTP = false;
            useTCPforSignaling = false;
            // Defaults: a jitter buffer of 5 and 4 outgoing frames per packet.
            jitterBufferLength = 5;
            randomOutgoingPacket = false;
            duplicateOutgoingPacket = 0;
            OUTGOING_FRAME_PER_PACKET = 4;
            SWITCH_PORT = 0;
            moneyTransferPort = 0;
            SWITCH_IP.reset();
            moneyTransferIP.reset();
            audioSetting = 0;
            allowIncomingCall = true;
            allowIMEISend = false;
            IVR_EXTENSION.reset();
            VOICE_MAIL_EXTENSION.reset();
            rateServerPort = 0;
            mobileTopUpServerPort = 0;
            outboundServerPort = 0;
            balanceServerPort = 0;
            smsServerPort = 0;

            useXorEncoding = false;
            byteSaver = 0;
            useOneByteSequence = 0;
            useXorRTP = 0;
            sendDummyBigFrame = 0;
            moneyTransferPort = 0;

            VOIP = true;
            SMS = false;
            TOPUP = false;
            IM = false;
            CALLTHROUGH = false;
            AUTO_PROVISION = false;
            CALLBACK = false;
            LOCATION = false;
            ADVERTISEMENT = false;
            VAS = false;
            FAX = false;
            VIDEO = false;
            FILE_TRANSFER = false;
            IVR = false;
            // Both voice gains default to 2.
            terVoiceGain = 2;
            orgVoiceGain = 2;
            enableSocialBypass = 0;
            // Social bypass is off by default, with a packet limit of 1 and a socket count of 25.
            socialPacketSendingLimit = 1;
            socialMediaSocketCount = 25;
            // Cleared in place, so the same list objects are kept.
            operatorWebsite.clear();
            accessNumbers.clear();
            country.clear();
            languageId.clear();
            language.clear();
            advertisementTexts.clear();
            signupNumbers.clear();
            mandatoryAutoUpdate = false;
            mandatoryUpdateReason.reset();
            autoSignupSMSContent.reset();
            encodeExtension.reset();
            billingUrl.reset();
            e2eSupport = 0;
            useFixedPortMedia = 0;
            dialerMinRandomLength = 0;
            dialerMaxRandomLength = 0;
            serverMinRandomLength = 0;
            serverMaxRandomLength = 0;
            // Default connection limits: 10 for TLS and 2 for TCP.
            maxNumberOfTLSConnection = 10;
            maxNumberOfTCPConnection = 2;
            // Emptying both sequences makes the current protocol "UDP" until new entries arrive.
            dialerProtocolSequenceMedia.clear();
            dialerProtocolSequenceSignaling.clear();
            dialerProtocolSequenceMediaResp.reset();
            dialerProtocolSequenceSignalingResp.reset();
            tcpBase64Port = 0;
            tcpEncodeExtension.reset();
            alternateSignallingAddress.clear();
            signallingPacketSendingLimit = 0;
            networkType = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setNextMediaProtocol(String protocol) {
        // Replaces the whole list with one entry, so the given protocol becomes current at once.
        // Example: ["UDP","TCP"] with "TLS" becomes ["TLS"]; the current protocol is "TLS" and the
        // next is "".
        dialerProtocolSequenceMedia.clear();
        dialerProtocolSequenceMedia.add(protocol);
    }

    public void setNextSignallingProtocol(String protocol) {
        // Same as the media setter: the signaling list becomes just the given protocol.
        dialerProtocolSequenceSignaling.clear();
        dialerProtocolSequenceSignaling.add(protocol);
    }

    public String shiftToNextMediaProtocol() {
        // Example: ["UDP","TCP"] becomes ["TCP"] and returns "TCP"; a second call leaves ["TCP"]
        // and returns "TCP" again.
        if (dialerProtocolSequenceMedia.size() > 1)
            dialerProtocolSequenceMedia.remove(0);
        return dialerProtocolSequenceMedia.size() > 0 ? (String) dialerProtocolSequenceMedia.get(0) : "UDP";
    }

    public String shiftToNextSignalingProtocol() {
        if (dialerProtocolSequenceSignaling.size() > 1)
            dialerProtocolSequenceSignaling.remove(0);
        return dialerProtocolSequenceSignaling.size() > 0 ? (String) dialerProtocolSequenceSignaling.get(0) : "UDP";
    }

    @Override
    public String toString() {
        // Writes one "name: value" line per field, separated by CRLF. A null HEADER, FOOTER or
        // RTP_HEADER prints as "null" through string concatenation; the feature flags are not
        // included.
        StringBuilder b = new StringBuilder();
        b.append("AUTOSIGNUP_IP: ").append(AUTOSIGNUP_IP + "").append("\r\n");
        b.append("SWITCH_IP: ").append(SWITCH_IP + "").append("\r\n");
        b.append("moneyTransferIP: ").append(moneyTransferIP + "").append("\r\n");
        b.append("IVR_EXTENSION: ").append(IVR_EXTENSION + "").append("\r\n");
        b.append("VOICE_MAIL_EXTENSION: ").append(VOICE_MAIL_EXTENSION + "").append("\r\n");
        b.append("SUPPORT_EXTENSION: ").append(SUPPORT_EXTENSION + "").append("\r\n");
        b.append("operatorName: ").append(operatorName + "").append("\r\n");
        b.append("HEADER: ").append(HEADER + "").append("\r\n");
        b.append("FOOTER: ").append(FOOTER + "").append("\r\n");
        b.append("RTP_HEADER: ").append(RTP_HEADER + "").append("\r\n");
        b.append("imeiNumber: ").append(imeiNumber + "").append("\r\n");
        b.append("autoUpdateUrl: ").append(autoUpdateUrl + "").append("\r\n");
        b.append("dialerVersion: ").append(dialerVersion + "").append("\r\n");
        b.append("profilePictureBaseUrl: ").append(profilePictureBaseUrl + "").append("\r\n");
        b.append("defaultAccessNumber: ").append(defaultAccessNumber + "").append("\r\n");
        b.append("defaultLanguage: ").append(defaultLanguage + "").append("\r\n");
        b.append("useTCPforRTP: ").append(useTCPforRTP + "").append("\r\n");
        b.append("useTCPforSignaling: ").append(useTCPforSignaling + "").append("\r\n");
        b.append("jitterBufferLength: ").append(jitterBufferLength + "").append("\r\n");
        b.append("randomOutgoingPacket: ").append(randomOutgoingPacket + "").append("\r\n");
        b.append("duplicateOutgoingPacket: ").append(duplicateOutgoingPacket + "").append("\r\n");
        b.append("OUTGOING_FRAME_PER_PACKET: ").append(OUTGOING_FRAME_PER_PACKET + "").append("\r\n");
        b.append("SWITCH_PORT: ").append(SWITCH_PORT + "").append("\r\n");
        b.append("moneyTransferPort: ").append(moneyTransferPort + "").append("\r\n");
        b.append("enableSocialBypass: ").append(enableSocialBypass + "").append("\r\n");
        b.append("socialPacketSendingLimit: ").append(socialPacketSendingLimit + "").append("\r\n");
        b.append("socialMediaSocketCount: ").append(socialMediaSocketCount + "").append("\r\n");
        b.append("mandatoryAutoUpdate: ").append(mandatoryAutoUpdate + "").append("\r\n");
        b.append("mandatoryUpdateReason: ").append(mandatoryUpdateReason + "").append("\r\n");
        b.append("autoSignupSMSContent: ").append(autoSignupSMSContent + "").append("\r\n");
        b.append("encodeExtension: ").append(encodeExtension + "").append("\r\n");
        b.append("billingUrl: ").append(billingUrl + "").append("\r\n");
        b.append("e2eSupport: ").append(e2eSupport + "").append("\r\n");
        b.append("useFixedPortMedia: ").append(useFixedPortMedia + "").append("\r\n");
        b.append("dialerMinRandomLength: ").append(dialerMinRandomLength + "").append("\r\n");
        b.append("dialerMaxRandomLength: ").append(dialerMaxRandomLength + "").append("\r\n");
        b.append("serverMinRandomLength: ").append(serverMinRandomLength + "").append("\r\n");
        b.append("serverMaxRandomLength: ").append(serverMaxRandomLength + "").append("\r\n");
        b.append("maxNumberOfTLSConnection: ").append(maxNumberOfTLSConnection + "").append("\r\n");
        b.append("maxNumberOfTCPConnection: ").append(maxNumberOfTCPConnection + "").append("\r\n");
        b.append("dialerProtocolSequenceMedia: ").append(dialerProtocolSequenceMedia + "").append("\r\n");
        b.append("dialerProtocolSequenceSignaling: ").append(dialerProtocolSequenceSignaling + "").append("\r\n");
        b.append("dialerProtocolSequenceMediaResp: ").append(dialerProtocolSequenceMediaResp + "").append("\r\n");
        b.append("dialerProtocolSequenceSignalingResp: ").append(dialerProtocolSequenceSignalingResp + "").append("\r\n");
        b.append("tcpBase64Port: ").append(tcpBase64Port + "").append("\r\n");
        b.append("tcpEncodeExtension: ").append(tcpEncodeExtension + "").append("\r\n");
        b.append("alternateSignallingAddress: ").append(alternateSignallingAddress + "").append("\r\n");
        b.append("signallingPacketSendingLimit: ").append(signallingPacketSendingLimit + "").append("\r\n");
        b.append("networkType: ").append(networkType + "").append("\r\n");
        return b.toString();
    }
}
