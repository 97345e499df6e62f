package com.glide.kmf.commons.keyexchange;

import com.glide.kmf.commons.CryptoOperationException;
import com.glide.kmf.commons.IKMFInstanceCryptoModule;
import com.glide.kmf.commons.KMFKeySpecData;
import com.glide.kmf.commons.KMFKeyWrapper;
import com.glide.kmf.commons.exceptions.CryptoModuleException;

import java.util.List;

/**
 * Abstract the data access to the object representing keys in crypto-module.
 * Purpose is to use the wrapping key to wrap the key in crypto-module and do not have to
 * know the details of the meta-data.
 */
public interface IKeyResourceReadable {
	/**
	 * Extract the key list from the crypto module specified by the cryptoModuleSysId
	 * and then wrap the keys with the supplied keyWrapper.
	 *
	 * @param cryptoModuleSysId is the sys_id of the source crypto module.
	 * @param secretKeyData describes the keys to extract.
	 * @param keyWrapper is the wrapper used to wrap the secret keys
	 *                   and the wrapped keys are in a list.
	 *
	 * @return list of KMFKeyWrapper.
	 * @throws CryptoOperationException if a crypto operation fails.
	 * @throws CryptoModuleException if the crypto module cannot be used.
	 */
	List<KMFKeyWrapper> extractSecretKeys(String cryptoModuleSysId, KMFKeySpecData secretKeyData, IKMFInstanceCryptoModule keyWrapper)
	throws CryptoOperationException, CryptoModuleException;

	/**
	 * Given a search criteria defined by KMFKeySpecData object,
	 * find the number of matching keys.
	 * @param cryptoModuleSysId is the source module-id
	 * @param fKeySpecData is generated based on the key spec record.
	 * @return the number of the keys in the crypto module which match the key search data.
	 */
	int queryKeyCount(String cryptoModuleSysId, KMFKeySpecData fKeySpecData);

	/**
	 * @param cryptoModuleSysId is the sys_id of the crypto module.
	 * @param keySpecSysId is the sys_id of the crypto spec.
	 * @return true if the crypto module and crypto spec exist.
	 */
	boolean queryCryptoSpecExist(String cryptoModuleSysId, String keySpecSysId);
}
