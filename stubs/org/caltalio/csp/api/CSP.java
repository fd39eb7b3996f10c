/*
 * Stand-in for the CSP's API: the provider, which makes or hands out its services.
 */
package org.caltalio.csp.api;

import javacard.framework.Shareable;

public interface CSP extends Shareable {
    PasswordService getPasswordService();

    KeyService getKeyService();

    CounterService getCounterService();

    CertificateService getCertificateService();

    OffloadingService getOffloadingService();

    SignatureService makeSignatureService();

    CipherService makeCipherService();

    TransformService makeTransformService();

    AttestationService makeAttestationService();

    SecureChannelService makeSecureChannelService(byte capabilities);

    ConfidentialDataTransferService makeConfidentialDataTransferService(byte capabilities);
}
