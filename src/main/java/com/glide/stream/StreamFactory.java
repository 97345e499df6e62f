/*
 * Builds streams, either over a given source or as a destination stream. A destination uses a
 * single instance of the registered persistence class, InMemoryList by default, as both its source
 * and its storage.
 */
package com.glide.stream;

import com.glide.stream.source.IStreamSource;
import com.glide.stream.storage.IStreamPersistance;
import com.glide.stream.storage.InMemoryList;

public class StreamFactory {
	private static Class<? extends IStreamPersistance> defaultPersistanceClazz = InMemoryList.class;

	public static void registerPersistance(Class clazz){
		defaultPersistanceClazz = clazz;
	}

	protected static Stream newStream() throws InstantiationException, IllegalAccessException{
		// The registered class needs an accessible no-arg constructor and must implement both
		// IStreamSource and IStreamPersistance, or newInstance or the casts fail.
		Object clazzInstance =  defaultPersistanceClazz.newInstance();
		return new Stream((IStreamSource)clazzInstance,(IStreamPersistance) clazzInstance);

	}

	public static Stream newStream(IStreamSource inputData){
		return new Stream(inputData);
	}

}
