/*
 * Holds one client cookie's name, value, path, domain, expiry, secure flag, version and comment as
 * a plain mutable bean. Nothing here validates, parses or formats the values. Unset fields stay at
 * their defaults: null for the strings and the expiry, false for secure and 0 for version.
 */
package com.glide.communications;

import java.util.Date;

/**
 * Cookie representation for a client request.
 */
public class ClientCookie 
{
  private String fName;   
  private String fValue;  
  private String fPath;
  private String fDomain;
  /**
   * Null means no expiry has been set.
   */
  private Date fExpires;
  private boolean fSecure;
  private int fVersion;
  private String fComment;
  
  /**
   * Leaves every field at its default, including name and value; callers fill them through the
   * setters.
   */
  public ClientCookie()
  {
  }
  
  /**
   * Creates a cookie with the given name and value.
   * 
   * @param name
   * @param value
   */
  public ClientCookie(String name, String value)
  {
    fName = name;
    fValue = value;
  }
  
  public String getComment()
  {
    return fComment;
  }

  public void setComment(String comment)
  {
    this.fComment = comment;
  }

  public String getDomain()
  {
    return fDomain;
  }

  public void setDomain(String domain)
  {
    this.fDomain = domain;
  }

  public Date getExpires()
  {
    return fExpires;
  }

  public void setExpires(Date expires)
  {
    this.fExpires = expires;
  }

  public String getName()
  {
    return fName;
  }

  public void setName(String name)
  {
    this.fName = name;
  }

  public String getPath()
  {
    return fPath;
  }

  public void setPath(String path)
  {
    this.fPath = path;
  }

  public boolean isSecure()
  {
    return fSecure;
  }

  public void setSecure(boolean secure)
  {
    this.fSecure = secure;
  }

  public String getValue()
  {
    return fValue;
  }

  public void setValue(String value)
  {
    this.fValue = value;
  }

  public int getVersion()
  {
    return fVersion;
  }

  public void setVersion(int version)
  {
    this.fVersion = version;
  }
}
