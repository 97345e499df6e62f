package com.glide.util;

import com.draritra.commons.ParameterEncrypter;

/**
 * Base encrypter implementing the automation encryption helpers, including the
 * deprecated ones, on top of the subclass's decrypt.
 *
 */
public abstract class AGlideEncrypter implements IGlideEncrypter {

  /**
   * Encrypt param for automation string.
   *
   * @param unencryptedParameter the unencrypted parameter
   * @return the string
   * @throws Exception the exception
   */
@Override
public String encryptParamForAutomation(String unencryptedParameter)throws Exception {
	   	return ParameterEncrypter.get().encrypt(unencryptedParameter);
   }
   
  /**
   * Reencrypt param for automation string.
   *
   * @param encryptedParameter the encrypted parameter
   * @return the string
   */
@Override
public String reencryptParamForAutomation(String encryptedParameter) {
	   String converted=encryptedParameter;
	   try {
		   String param = decrypt(encryptedParameter);
		   converted = encryptParamForAutomation(param);
	   } catch (Exception e) {
		   Log.error("Error converting encrypted parameter: ", e);
	   }
	   return converted;
   }
   
   @Override
   @Deprecated
   public String encryptForAutomation(String unencryptedParameter) throws Exception {
	   AutomationEncrypter autoEncrypter=new AutomationEncrypter();
	   return autoEncrypter.encrypt(unencryptedParameter);
   }
   
   @Override
   @Deprecated
   public String reencryptForAutomation(String encryptedParameter) {
	   String converted=encryptedParameter;
	   try {
		   String param = decrypt(encryptedParameter);
		   converted =  encryptForAutomation(param);
	   } catch (Exception e) {
		   Log.error("Error converting encrypted parameter: ", e);
	   }
	   return converted;
   }
}
