package se.obmevo.corbit.common.util;

import java.io.IOException;

import se.obmevo.corbit.common.BucketModel;

/**
 * The server-wide key/value store behind %SYSTEM_BUCKET[..]% and %SET_BUCKET[system,..]%. The
 * caller of the library hands one in through {@link FTUtil#setSystemBucketManager}.
 */
public interface ISystemBucketManager {

	/**
	 * @param strKey the key
	 * @return the stored entry, null when the key is unknown
	 */
	public BucketModel getSystemBucketWithKey(String strKey);

	/**
	 * Stores (or replaces) the value under the key.
	 * 
	 * @param strKey the key
	 * @param strValue the value
	 * @throws IOException if the value cannot be stored
	 */
	public void setSystemBucket(String strKey, String strValue) throws IOException;
}
