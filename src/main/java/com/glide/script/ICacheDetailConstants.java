/*
 * Keys of the map built by Compiler.getCacheDetails0, which is also read by the text report,
 * together with the property name that turns on logging of sizeof failures.
 */
package com.glide.script;

public interface ICacheDetailConstants
{
	String CLASS 			= "class";
	String CREATED 			= "created";
	String CREATED_BY 		= "created_by";
	String HITS 			= "hits";
	String CLASSES 			= "classes";
	String BYTECODE_LENGTH 	= "bytecode_length";
	String CLASSLOADER 		= "classloader";
	String STACK			= "stack";
	String DETAILS			= "details";
	
	String LENGTH 			= "length";
	String SUB_NAME			= "sub_name";
	
	//Property that turns on logging of sizeof errors
	String GLIDE_LOG_SIZEOF_ERRORS 	= "glide.log.sizeof.errors";
}
