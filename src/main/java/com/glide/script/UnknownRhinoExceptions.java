package com.glide.script;

/**
 * Exception handler without source lookup that discards error messages.
 */
public class UnknownRhinoExceptions extends RhinoExceptions {

  @Override
  protected String getSource(String sourceName) {
    // Source names are never resolved; both lookups return null.
    return null;
  }

  @Override
  protected String translateSource(String sourceName) {
    return null;
  }

  @Override
  protected void addErrorMessage(String msg) {
  }
}
