package com.glide.communications;

/**
 * Enumeration of commands that indicate Http caching level.
 */
public enum CacheControl {
  
  /**
   * Content may be stored by any cache. 
   */
  PUBLIC("public"),
  
  /**
   * Content may only be stored by the client's own cache 
   */
  PRIVATE("private"),
  
  /**
   * Content can be stored but it needs to be revalidated before delivery 
   */
  NO_CACHE("no-cache");

  /**
   * The directive token as written in a Cache-Control header value.
   */
  String fName;
  
  CacheControl(String name) {
    fName = name;
  }

  @Override
  public String toString() {
    return fName;
  }

}
