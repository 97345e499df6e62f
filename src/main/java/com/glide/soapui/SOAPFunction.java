/*
 * Names one WSDL operation, optionally qualified by its binding's local name as
 * "binding.operation". It also carries the SOAP version and BindingOperation needed to build a
 * request. getName and toString give the same string, which the builder uses as the operation map
 * key.
 */
package com.glide.soapui;

import com.eviware.soapui.impl.wsdl.support.soap.SoapVersion;
import com.glide.util.StringUtil;

import javax.wsdl.BindingOperation;

public class SOAPFunction {
  private static final String SEPARATOR = ".";
  private static final String SEPARATOR_REGEX = "\\.";

  private final String bindingName;
  private final String operationName;
  private SoapVersion soapVersion = SoapVersion.Soap11;
  private BindingOperation bindingOperation;


  /**
   * Splits on a literal dot: "B.Get" gives binding B and operation Get, "Get" gives a null
   * binding, and "A.B.C" keeps only A and B. This form leaves the version at SOAP 1.1 and the
   * binding operation null.
   */
  public SOAPFunction(String function) {
    if (function == null) throw new IllegalArgumentException("Function name can not be null when creating SOAPFucntion.");

    String[] token = function.split(SEPARATOR_REGEX);
    if (token.length > 1) {
      this.bindingName = token[0];
      this.operationName = token[1];
    } else {
      this.bindingName = null;
      this.operationName = token[0];
    }

  }

  /**
   * A null binding name is allowed and makes the name unqualified; version and operation are
   * stored unchecked.
   */
  public SOAPFunction(String bindingName, String operationName, SoapVersion version, BindingOperation operation) {
    if (operationName == null) throw new IllegalArgumentException("Operation name can not be null when creating SOAPFunction.");

    this.bindingName = bindingName;
    this.operationName = operationName;
    this.soapVersion = version;
    bindingOperation = operation;
  }

  public String getBindingName() {
    return bindingName;
  }

  public String getOperationName() {
    return this.operationName;

  }

  public String getName() {
    return toString();
  }

  @Override
  public String toString() {
    // A binding name that StringUtil.nil treats as absent gives just the operation name, matching
    // how the string constructor parses an undotted name.
    if (StringUtil.nil(bindingName)) {
      return operationName;
    }
    return bindingName + SEPARATOR + operationName;
  }

  public SoapVersion getSoapVersion() {
    return soapVersion;
  }

  public void setSoapVersion(SoapVersion soapVersion) {
    this.soapVersion = soapVersion;
  }

  public BindingOperation getBindingOperation() {
    return bindingOperation;
  }

  public void setBindingOperation(BindingOperation bindingOperation) {
    this.bindingOperation = bindingOperation;
  }
}
