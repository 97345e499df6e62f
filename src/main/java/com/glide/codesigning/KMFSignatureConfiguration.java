/*
 * Immutable signature configuration for one table: a purpose, a generation filter, the field names
 * to sign, flags for using a provided key and for signing attachments, and an optional
 * code-signing module sys id. The constructor records the runtime class name in fClassName, the
 * field name that KMFSignatureConfigurationJSONAdapter reads to choose the class to deserialize
 * into.
 */
package com.glide.codesigning;

import com.glide.codesigning.interfaces.ICodeSigningSigner;
import com.glide.codesigning.interfaces.IKMFSignatureConfiguration;

import java.util.List;
import java.util.Optional;

public class KMFSignatureConfiguration implements IKMFSignatureConfiguration {

    /**
     * Set from getClass(), so an instance of a subclass records the subclass name; no getter
     * exposes it here.
     */
    private final String fClassName;

    private final String fTableName;
    private final KMFPurpose fPurpose;
    private final String fSignatureGenerationFilter;
    private final List<String> fSignatureGenerationFieldNames;
    private final boolean fUseProvidedKey;
    private final boolean fSignAttachment;
    private final Optional<String> fContentSignerSysIdOptional;

    /**
     * Protected, so instances come from subclasses or from code in this package.
     */
    protected KMFSignatureConfiguration(final String tableName, final KMFPurpose purpose, final String signatureGenerationFilter,
                             final List<String> signatureGenerationFieldNames, final boolean useProvidedKey,
                             final boolean signAttachment, final String contentSignerSysId) {
        fTableName = tableName;
        fPurpose = purpose;
        fSignatureGenerationFilter = signatureGenerationFilter;
        // The list is stored by reference, and getSignatureGenerationFieldNames returns that same
        // reference.
        fSignatureGenerationFieldNames = signatureGenerationFieldNames;
        fUseProvidedKey = useProvidedKey;
        fSignAttachment = signAttachment;
        // A null sys id becomes Optional.empty(), so getCodeSigningModuleSysId never returns null
        // itself.
        fContentSignerSysIdOptional = Optional.ofNullable(contentSignerSysId);
        fClassName = this.getClass().getName();

    }

    @Override
    public String getTableName() {
        return fTableName;
    }

    @Override
    public KMFPurpose getPurpose() {
        return fPurpose;
    }

    @Override
    public String getSignatureGenerationFilter() {
        return fSignatureGenerationFilter;
    }

    @Override
    public List<String> getSignatureGenerationFieldNames() {
        return fSignatureGenerationFieldNames;
    }

    @Override
    public ICodeSigningSigner getContentSigner() {
        return null;
    }

    @Override
    public boolean useProvidedKey() {
        return fUseProvidedKey;
    }

    @Override
    public boolean signAttachment() {
        return fSignAttachment;
    }

    @Override
    public Optional<String> getCodeSigningModuleSysId() {
        return fContentSignerSysIdOptional;
    }
}
