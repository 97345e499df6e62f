package com.glide.codesigning.interfaces;

import com.glide.codesigning.KMFPurpose;

import java.util.List;
import java.util.Optional;

/**
 * Which records of a table are signed, over which fields, and with which signer.
 */
public interface IKMFSignatureConfiguration {

    String getTableName();

    KMFPurpose getPurpose();

    String getSignatureGenerationFilter();

    List<String> getSignatureGenerationFieldNames();

    ICodeSigningSigner getContentSigner();

    boolean useProvidedKey();

    boolean signAttachment();

    Optional<String> getCodeSigningModuleSysId();
}
