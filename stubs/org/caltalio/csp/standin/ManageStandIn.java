/*
 * Part of the CSP stand-in (see CSPStandIn): import and export in steps. Certificates (modes 3
 * and 4) travel as the data resource's bytes; offloading (modes 5 and 6) moves a resource's type
 * and value as a blob encrypted with AES-CBC, a zero IV and PKCS#5 padding under a secret.
 */
package org.caltalio.csp.standin;

import java.util.Arrays;

import javax.crypto.Cipher;

import javacard.framework.Util;

import org.caltalio.csp.CSPException;
import org.caltalio.csp.api.CertificateService;
import org.caltalio.csp.api.OffloadingService;

final class ManageStandIn extends Service implements CertificateService, OffloadingService {
    static final byte CERTIFICATE_IMPORT = 3;
    static final byte CERTIFICATE_EXPORT = 4;
    static final byte OFFLOADING_IMPORT = 5;
    static final byte OFFLOADING_EXPORT = 6;
    static final String PADDING = "PKCS5Padding";

    private byte id;
    private byte mode;
    private byte keyId;
    /** Import: the chunks received so far; export: all that is to be written. */
    private byte[] blob;
    private short written;

    ManageStandIn(CSPStandIn csp) {
        super(csp);
    }

    public void initManage(byte id, byte mode, short keyId) {
        this.mode = 0;
        switch (mode) {
        case CERTIFICATE_IMPORT:
        case OFFLOADING_IMPORT:
            blob = new byte[0];
            break;
        case CERTIFICATE_EXPORT:
            blob = csp.source(id);
            break;
        case OFFLOADING_EXPORT:
            byte[] resource = CSPStandIn.concat(new byte[] { csp.types[id] }, csp.source(id));
            blob = csp.aes(PADDING, Cipher.ENCRYPT_MODE, (byte) keyId, resource, 0, resource.length);
            break;
        default:
            throw new CSPException(CSPStandIn.ERROR);
        }
        this.id = id;
        this.mode = mode;
        this.keyId = (byte) keyId;
        written = 0;
    }

    public short getManagedLength(byte id) {
        started();
        return (short) blob.length;
    }

    public short updateManage(byte[] buffer, short offset, short length) {
        return step(buffer, offset, length);
    }

    /** The last step: an import stores what it received. */
    public short manage(byte[] buffer, short offset, short length) {
        short n = step(buffer, offset, length);
        if (mode == CERTIFICATE_IMPORT) {
            csp.set(id, CSPStandIn.DATA, blob);
        } else if (mode == OFFLOADING_IMPORT) {
            byte[] resource = csp.aes(PADDING, Cipher.DECRYPT_MODE, keyId, blob, 0, blob.length);
            csp.set(id, resource[0], Arrays.copyOfRange(resource, 1, resource.length));
        }
        mode = 0;
        return n;
    }

    /** Import: takes a chunk. Export: writes the next chunk of at most length bytes. */
    private short step(byte[] buffer, short offset, short length) {
        started();
        if (mode == CERTIFICATE_IMPORT || mode == OFFLOADING_IMPORT) {
            blob = CSPStandIn.concat(blob, Arrays.copyOfRange(buffer, offset, offset + length));
            return result(length);
        }
        short n = (short) Math.min(length, blob.length - written);
        Util.arrayCopyNonAtomic(blob, written, buffer, offset, n);
        written += n;
        return result(n);
    }

    private void started() {
        if (mode == 0) {
            throw new CSPException(CSPStandIn.ERROR);
        }
    }
}
