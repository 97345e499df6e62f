package com.glide.script.fencing;

/**
 * Marker for Java objects that may be handed to scripts running in a package (scoped) scope;
 * PackageScope refuses other Java-wrapped objects.
 */
public interface IScopedApi {

	/** The Java object behind the scoped API. */
	Object unwrap();
}
