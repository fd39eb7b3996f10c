/*
 * Routes each command to one of thirteen sample classes by P1, and the samples talk to the applet
 * only through their static fields. The constructor gives every sample the CSP's AID, and gives
 * some of them their work and output arrays. For each command, process reads INS, copies the
 * received data into a new array, sets the chosen sample's input fields, calls its sample() and
 * then sends whichever output field that step filled. Some steps send nothing and answer with the
 * status word alone. Inputs must be set before sample() and outputs read after it, and an unknown
 * P1 is refused.
 */
package org.caltalio.csp.samples;

import javacard.framework.APDU;
import javacard.framework.Applet;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.Util;

/**
 * The sample applet: it sets up the samples' fields, then runs one step of one sample for each
 * command. CLA 0x80, INS the sample's ins, P1 which sample, data its inputs; the response carries
 * its outputs.
 */
public class SampleApplet extends Applet {

    /**
     * The CSP's AID
     */
    static final byte[] CSP_AID = { (byte) 0xF0, 0x00, 0x00, 0x00, 0x43, 0x53, 0x50, 0x01 };

    /**
     * Samples, by P1
     */
    static final byte ATTESTATION = 0x01;
    static final byte CSP_OVERVIEW = 0x02;
    static final byte SENSITIVE_ARRAYS = 0x03;
    static final byte CERTIFICATE = 0x04;
    static final byte CIPHER = 0x05;
    static final byte CONFIDENTIAL_DATA_TRANSFER = 0x06;
    static final byte KEY = 0x07;
    static final byte OFFLOADING = 0x08;
    static final byte PASSWORD = 0x09;
    static final byte RESOURCE = 0x0A;
    static final byte SECURE_CHANNEL = 0x0B;
    static final byte SIGNATURE = 0x0C;
    static final byte TRANSFORM = 0x0D;

    /**
     * Where CSPSensitiveArraysSample writes its signature in the APDU buffer
     */
    static final short SIGNATURE_OFFSET = 50;
    /**
     * Length of each work and output array that the constructor allocates; a sample's result has
     * to fit in 256 bytes.
     */
    static final short BUFFER_SIZE = 256;

    /**
     * Runs once at install, before register, so every sample's AID field and arrays are set before
     * the first command reaches process. All samples share the one CSP_AID array. The arrays come
     * from new, so they are persistent and keep their contents between commands, which multi-step
     * samples need to carry data and offsets from one APDU to the next.
     */
    SampleApplet() {
        AttestationSamples.CSP_AID_DATA = CSP_AID;
        CSPSamples.CSP_AID_DATA = CSP_AID;
        CSPSensitiveArraysSample.CSP_AID_DATA = CSP_AID;
        CertificateServiceSamples.CSP_AID_DATA = CSP_AID;
        CipherServiceSamples.CSP_AID_DATA = CSP_AID;
        ConfidentialDataTransferSamples.CSP_AID_DATA = CSP_AID;
        KeyServiceSamples.CSP_AID_DATA = CSP_AID;
        OffloadingSamples.CSP_AID_DATA = CSP_AID;
        PasswordSamples.CSP_AID_DATA = CSP_AID;
        ResourceServiceSamples.CSP_AID_DATA = CSP_AID;
        SecureChannelSamples.CSP_AID_DATA = CSP_AID;
        SignatureSamples.CSP_AID_DATA = CSP_AID;
        TransformServiceSamples.CSP_AID_DATA = CSP_AID;

        // Each buffer is a separate array and no two samples share one, so one sample's output
        // cannot overwrite another's.
        AttestationSamples.outputBuffer = new byte[BUFFER_SIZE];
        CSPSamples.output = new byte[BUFFER_SIZE];
        CipherServiceSamples.encryptedData = new byte[BUFFER_SIZE];
        CipherServiceSamples.decryptedData = new byte[BUFFER_SIZE];
        ConfidentialDataTransferSamples.apduData = new byte[BUFFER_SIZE];
        ConfidentialDataTransferSamples.responseAPDU = new byte[BUFFER_SIZE];
        ConfidentialDataTransferSamples.confidentialData = new byte[BUFFER_SIZE];
        ConfidentialDataTransferSamples.outputBuffer = new byte[BUFFER_SIZE];
        SecureChannelSamples.apduData = new byte[BUFFER_SIZE];
        SecureChannelSamples.responseAPDU = new byte[BUFFER_SIZE];
        SecureChannelSamples.requestBuffer = new byte[BUFFER_SIZE];
        SecureChannelSamples.responseBuffer = new byte[BUFFER_SIZE];
        SecureChannelSamples.outputBuffer = new byte[BUFFER_SIZE];
        SignatureSamples.outputBuffer = new byte[BUFFER_SIZE];
        TransformServiceSamples.transportData = new byte[BUFFER_SIZE];
        TransformServiceSamples.storageData = new byte[BUFFER_SIZE];

        // Services kept from an earlier install belong to the CSP that made them
        SignatureSamples.signingService = null;
        CipherServiceSamples.encryptionService = null;
    }

    /**
     * The install parameters are not read; register() with no argument registers under the AID the
     * installer supplied.
     */
    public static void install(byte[] bArray, short bOffset, byte bLength) {
        new SampleApplet().register();
    }

    public void process(APDU apdu) {
        // The SELECT command runs no sample step; returning normally answers it with 9000.
        if (selectingApplet()) {
            return;
        }
        byte[] buffer = apdu.getBuffer();
        byte ins = buffer[ISO7816.OFFSET_INS];
        // Reads the command data into the buffer from OFFSET_CDATA; length is the count this call
        // received, 0 for a command with no data.
        short length = apdu.setIncomingAndReceive();
        // A separate copy keeps the inputs intact because the certificate, offloading and verify
        // steps write their output into buffer itself.
        byte[] data = copy(buffer, ISO7816.OFFSET_CDATA, length);

        switch (buffer[ISO7816.OFFSET_P1]) {
        case ATTESTATION:
            AttestationSamples.ins = ins;
            AttestationSamples.challenge = data;
            AttestationSamples.sample();
            send(apdu, AttestationSamples.outputBuffer, (short) 0, AttestationSamples.outputLength);
            break;
        case CSP_OVERVIEW:
            // PIN length, PIN, data
            CSPSamples.pinBuffer = data;
            CSPSamples.pinOffset = 1;
            CSPSamples.pinLength = data[0];
            // Example: a length byte of 4, four PIN bytes and 32 data bytes make length 37. The
            // PIN is read at offsets 1 to 4, and data is copied from offset 5 for 37 − 1 − 4 = 32
            // bytes.
            CSPSamples.data = copy(data, (short) (1 + data[0]), (short) (length - 1 - data[0]));
            CSPSamples.sample();
            send(apdu, CSPSamples.output, (short) 0, CSPSamples.outputLength);
            break;
        case SENSITIVE_ARRAYS:
            // Unlike the other cases, this one gets the APDU buffer itself, with header and data
            // in place. The test expects the signature to cover the 5 header bytes plus 45 data
            // bytes, which ends exactly at offset 50.
            CSPSensitiveArraysSample.apduBuffer = buffer;
            CSPSensitiveArraysSample.sample();
            send(apdu, buffer, SIGNATURE_OFFSET, CSPSensitiveArraysSample.outputLength);
            break;
        case CERTIFICATE:
            CertificateServiceSamples.ins = ins;
            CertificateServiceSamples.inBuffer = data;
            CertificateServiceSamples.outBuffer = buffer;
            // Export steps have an INS of EXPORT_INIT or higher. They write into buffer and need
            // the response size before the sample runs, so setOutgoing is called first and its Le
            // is handed over as outLen. Lower INS values produce no response data.
            if (ins >= CertificateServiceSamples.EXPORT_INIT) {
                CertificateServiceSamples.outLen = apdu.setOutgoing();
            }
            CertificateServiceSamples.sample();
            // The EXPORT_INIT step answers a two-byte value at outOffset; each later export step
            // answers len bytes from outOffset. send skips setOutgoing here because it was already
            // called.
            if (ins == CertificateServiceSamples.EXPORT_INIT) {
                send(apdu, buffer, CertificateServiceSamples.outOffset, (short) 2);
            } else if (ins > CertificateServiceSamples.EXPORT_INIT) {
                send(apdu, buffer, CertificateServiceSamples.outOffset, CertificateServiceSamples.len);
            }
            break;
        case CIPHER:
            CipherServiceSamples.ins = ins;
            CipherServiceSamples.input = data;
            // len is cleared so that a step that writes nothing, such as init, sends an empty
            // response instead of the previous step's count.
            CipherServiceSamples.len = 0;
            CipherServiceSamples.sample();
            // The bytes that this step wrote end at the running offset
            if (ins <= CipherServiceSamples.ENCRYPT_DOFINAL) {
                // INS values up to ENCRYPT_DOFINAL are encryption steps and the rest are
                // decryption. Example: if encryptedOffset is 32 after the final step and len is
                // 16, bytes 16 to 31 are sent.
                send(apdu, CipherServiceSamples.encryptedData, (short) (CipherServiceSamples.encryptedOffset - CipherServiceSamples.len), CipherServiceSamples.len);
            } else {
                send(apdu, CipherServiceSamples.decryptedData, (short) (CipherServiceSamples.decryptedOffset - CipherServiceSamples.len), CipherServiceSamples.len);
            }
            break;
        case CONFIDENTIAL_DATA_TRANSFER:
            ConfidentialDataTransferSamples.ins = ins;
            ConfidentialDataTransferSamples.inputBuffer = data;
            // inputLen is the received count, and outputLen is cleared so that a step producing
            // nothing answers with no data.
            ConfidentialDataTransferSamples.inputLen = length;
            ConfidentialDataTransferSamples.outputLen = 0;
            ConfidentialDataTransferSamples.sample();
            send(apdu, ConfidentialDataTransferSamples.outputBuffer, (short) 0, ConfidentialDataTransferSamples.outputLen);
            break;
        case KEY:
            KeyServiceSamples.ins = ins;
            // One data copy serves as both derivation data and public-key data, and the sample
            // decides by INS which one it reads. No response data is sent, so the host sees only
            // the status word.
            KeyServiceSamples.derivationData = data;
            KeyServiceSamples.publicKeyData = data;
            KeyServiceSamples.sample();
            break;
        case OFFLOADING:
            OffloadingSamples.ins = ins;
            OffloadingSamples.inBuffer = data;
            OffloadingSamples.outBuffer = buffer;
            if (ins >= OffloadingSamples.EXPORT_INIT) {
                OffloadingSamples.outLen = apdu.setOutgoing();
            }
            OffloadingSamples.sample();
            if (ins == OffloadingSamples.EXPORT_INIT) {
                send(apdu, buffer, OffloadingSamples.outOffset, (short) 2);
            } else if (ins > OffloadingSamples.EXPORT_INIT) {
                send(apdu, buffer, OffloadingSamples.outOffset, OffloadingSamples.len);
            }
            break;
        case PASSWORD:
            PasswordSamples.ins = ins;
            // Only LOGIN, BLOCK_TEST, UNBLOCK and CHANGE_PIN read command data; any other INS runs
            // the sample with the fields left from earlier commands.
            if (ins == PasswordSamples.LOGIN) {
                PasswordSamples.pinBuffer = data;
                PasswordSamples.pinOffset = 0;
                PasswordSamples.pinLength = (byte) length;
            } else if (ins == PasswordSamples.BLOCK_TEST) {
                PasswordSamples.wrongPinBuffer = data;
                PasswordSamples.wrongPinLength = (byte) length;
            } else if (ins == PasswordSamples.UNBLOCK || ins == PasswordSamples.CHANGE_PIN) {
                // PUK or PIN length, PUK or PIN, new PIN
                PasswordSamples.pukBuffer = data;
                PasswordSamples.pinBuffer = data;
                PasswordSamples.newPwdBuffer = data;
                // The same layout serves both UNBLOCK and CHANGE_PIN, so the PUK and PIN fields
                // are filled alike. All three buffers point at the one array, each with its own
                // range.
                PasswordSamples.pukOffset = 1;
                PasswordSamples.pinOffset = 1;
                PasswordSamples.pukLength = data[0];
                PasswordSamples.pinLength = data[0];
                PasswordSamples.newPwdOffset = (short) (1 + data[0]);
                // Example: data 4, four bytes, then six bytes gives length 11. newPwdOffset is
                // then 5 and newPwdLength 11 − 5 = 6.
                PasswordSamples.newPwdLength = (byte) (length - PasswordSamples.newPwdOffset);
            }
            PasswordSamples.sample();
            break;
        case RESOURCE:
            ResourceServiceSamples.ins = ins;
            // The resource sample takes no data and sends none; only INS is passed.
            ResourceServiceSamples.sample();
            break;
        case SECURE_CHANNEL:
            SecureChannelSamples.ins = ins;
            SecureChannelSamples.inputBuffer = data;
            SecureChannelSamples.inputLen = length;
            SecureChannelSamples.outputLen = 0;
            SecureChannelSamples.sample();
            send(apdu, SecureChannelSamples.outputBuffer, (short) 0, SecureChannelSamples.outputLen);
            break;
        case SIGNATURE:
            SignatureSamples.ins = ins;
            SignatureSamples.data = data;
            if (ins == SignatureSamples.VERIFY_SIGN) {
                // Signature length, signature, data
                SignatureSamples.signature = copy(data, (short) 1, data[0]);
                // Example: with a 72-byte signature, data[0] is 72. The signature is bytes 1 to
                // 72, and the data copy starts at 73 for length − 73 bytes.
                SignatureSamples.data = copy(data, (short) (1 + data[0]), (short) (length - 1 - data[0]));
            }
            SignatureSamples.sample();
            // Steps other than the final sign and the final verify send no data.
            if (ins == SignatureSamples.SIGN_SIGN) {
                send(apdu, SignatureSamples.outputBuffer, (short) 0, SignatureSamples.outputLength);
            } else if (ins == SignatureSamples.VERIFY_SIGN) {
                // The verify result is a short written over the first two buffer bytes and sent as
                // the whole response. The tests expect 7878 for a valid signature and 0F0F for an
                // invalid one.
                Util.setShort(buffer, (short) 0, SignatureSamples.result);
                send(apdu, buffer, (short) 0, (short) 2);
            }
            break;
        case TRANSFORM:
            TransformServiceSamples.ins = ins;
            // Only the transport-to-storage step reads command data, copying it into transportData
            // with its length. The other step takes no data and answers with whatever
            // transportData and transportDataLen hold after sample().
            if (ins == TransformServiceSamples.CONVERT_TRANSPORT_TO_STORAGE) {
                Util.arrayCopyNonAtomic(data, (short) 0, TransformServiceSamples.transportData, (short) 0, length);
                TransformServiceSamples.transportDataLen = length;
                TransformServiceSamples.sample();
                send(apdu, TransformServiceSamples.storageData, (short) 0, TransformServiceSamples.storageDataLen);
            } else {
                TransformServiceSamples.sample();
                send(apdu, TransformServiceSamples.transportData, (short) 0, TransformServiceSamples.transportDataLen);
            }
            break;
        default:
            // Any P1 outside 0x01 to 0x0D ends here with status 6A86.
            ISOException.throwIt(ISO7816.SW_INCORRECT_P1P2);
        }
    }

    /**
     * A new array that holds length bytes of source from offset
     */
    static byte[] copy(byte[] source, short offset, short length) {
        // Makes a new array on each call. A length of 0 gives an empty array, and a negative
        // length throws before any copy.
        byte[] array = new byte[length];
        Util.arrayCopyNonAtomic(source, offset, array, (short) 0, length);
        return array;
    }

    /**
     * Sends length bytes of source from offset; the outgoing state may already be set
     */
    static void send(APDU apdu, byte[] source, short offset, short length) {
        // A state below STATE_OUTGOING means setOutgoing has not been called yet. The export steps
        // call it earlier to read Le, and a second call throws, so this check lets both paths use
        // send.
        if (apdu.getCurrentState() < APDU.STATE_OUTGOING) {
            apdu.setOutgoing();
        }
        // The outgoing length must be set before sendBytesLong. A length of 0 gives a response
        // that carries only the status word.
        apdu.setOutgoingLength(length);
        apdu.sendBytesLong(source, offset, length);
    }
}
