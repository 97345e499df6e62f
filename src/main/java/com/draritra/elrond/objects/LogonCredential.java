/*
 * Carries a set of roles, a login name and two password strings as a serializable object that
 * scripts can read. Its wire form is the base class-name header followed by four strings in a
 * fixed order: roles, login name, words password, base-94 password. deserialize, serialize and
 * serializedSize must list the fields in that same order, or a reader misaligns every later field.
 */
package com.draritra.elrond.objects;

import com.glide.script.api.GlideScriptable;
import com.draritra.hedwig.AObject;

import java.nio.ByteBuffer;

@GlideScriptable(name = "SncLogonCredential")
public class LogonCredential extends AObject
{
	private String fRoles;
	private String fLoginName;
	private String fWordsPassword;
	private String fBase94Password;
	
	public LogonCredential()
	{ }
	
	public LogonCredential(String roles)
	{
		// Login name and both passwords stay null here; each is written as a -1 length and reads
		// back as null.
		this(roles, null, null, null);
	}
	
	public LogonCredential(String roles, String loginName, String wordsPassword, String base94Password)
	{
		this.fRoles = roles;
		this.fLoginName = loginName;
		this.fWordsPassword = wordsPassword;
		this.fBase94Password = base94Password;
	}
	
	@Override
	public void deserialize(ByteBuffer buff)
	{
		super.deserialize(buff);
		// The reads follow the write order in serialize, so reordering one side shifts every
		// string after it.
		fRoles = getString(buff);
		fLoginName = getString(buff);
		fWordsPassword = getString(buff);
		fBase94Password = getString(buff);
	}
	
	@Override
	public ByteBuffer serialize()
	{
		ByteBuffer result = super.serialize();
		putString(result, fRoles);
		putString(result, fLoginName);
		putString(result, fWordsPassword);
		putString(result, fBase94Password);
		return result;
	}
	
	@Override
	public int serializedSize()
	{
		int size = super.serializedSize();
		// Each string costs a 4-byte length prefix plus its UTF-8 bytes, so a null adds 4 and
		// "admin" adds 9. The total sizes the buffer that serialize fills, so it must match the
		// puts exactly.
		size += serLen(fRoles);
		size += serLen(fLoginName);
		size += serLen(fWordsPassword);
		size += serLen(fBase94Password);
		return size;
	}
	
	public void setBase94Password(String base94Password)
	{
		this.fBase94Password = base94Password;
	}

	public void setLoginName(String loginName)
	{
		this.fLoginName = loginName;
	}

	public void setWordsPassword(String wordsPassword)
	{
		this.fWordsPassword = wordsPassword;
	}

	@GlideScriptable
	public String getBase94Password()
	{
		return fBase94Password;
	}

	@GlideScriptable
	public String getLoginName()
	{
		return fLoginName;
	}

	@GlideScriptable
	public String getRoles()
	{
		return fRoles;
	}

	@GlideScriptable
	public String getWordsPassword()
	{
		return fWordsPassword;
	}
}
