package com.glide.kmf.commons.keyexchange;

import com.glide.kmf.commons.KMFKeySpecData;
import com.glide.kmf.commons.exceptions.KMFResourceExchangeException;
import com.glide.kmf.commons.keyexchange.IResourceExchangeTrackable.Field;
import com.glide.util.IGlideRecord;

/**
 * The interface to the tracking record of a resource exchange request.
 * The object can carry the key specification data, which is cached in the record.
 */
public interface IResourceExchangeRequest {

	/**
	 *
	 * @param field is the one defined in Field enumeration of IResourceExchangeTrackable.
	 * @param fieldValue can be null
	 * @return the object to which the method is associated; could be used for chaining method calls.
	 */
	IResourceExchangeRequest set(Field field, String fieldValue);

	/**
	 *
	 * @param field is the one defined in Field enumeration of IResourceExchangeTrackable.
	 * @param value is the new field value.
	 * @return the object to which the method is associated; could be used for chaining method calls.
	 */
	IResourceExchangeRequest set(Field field, int value);

	/**
	 *
	 * @param field is the one defined in Field enum of IResourceExchangeTrackable.
	 * @param value is the new field value.
	 * @return the object to which the method is associated; could be used for chaining method calls.
	 */
	IResourceExchangeRequest set(Field field, boolean value);

	/**
	 *
	 * @param field is one of the defined field enumeration.
	 * @return the cached field value.
	 */
	String get(Field field);

	/**
	 *
	 * @param field is one of the defined field enumeration.
	 * @return boolean value of the field.
	 */
	boolean getBoolean(Field field);

	/**
	 * Provide access to the underneath Record object.
	 * @return the underneath record object.
	 */
	IGlideRecord getGlideRecord();

	/**
	 * Build KMFKeySpecData object from the cached record.
	 * @return the key specification of the request.
	 * @throws KMFResourceExchangeException if the key specification cannot be built.
	 */
	KMFKeySpecData buildKeySpecDataFromCache() throws KMFResourceExchangeException;


	/**
	 * populate the cached record fields using the details in KMFKeySpecData object.
	 * @param keyData is the key specification to store.
	 * @return the object to which the method is associated; could be used for chaining method calls.
	 */
	IResourceExchangeRequest persistKeySpecData(KMFKeySpecData keyData);

	/**
	 * Command the underneath GlideRecord to move to the next request.
	 * @return true if there is a next request.
	 */
	boolean next();

	/**
	 * @return true if the underneath GlideRecord successfully writes all
	 * field updates to the database.
	 */
	boolean update();
}
