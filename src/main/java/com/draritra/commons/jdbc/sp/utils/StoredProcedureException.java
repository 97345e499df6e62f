package com.draritra.commons.jdbc.sp.utils;

/**
 *  This is the excpetion class for the Stored procedure package
 */
public class StoredProcedureException extends IllegalArgumentException {
  /**
   * The class extends IllegalArgumentException, so it is unchecked and can pass out of a handler's
   * setValue without being declared.
   */
  private static final long serialVersionUID = 2004L;

  /**
   *  This enum is used to store the standard message types for the exception class
   */
  public enum Type {
    GENERAL("general"),
    EMPTY_STRING("Empty String cannot be part of parameter value."),
    NOT_BASE64_ENCODED("This data was exptected to be Base-64 encoded in this parameter value");

    private final String fDisplayName;
    Type(String displayName) {
      fDisplayName = displayName;
    }
    @Override
    public String toString() {
      // Returns the display text, which the constructors that take only a Type use as the message.
      return fDisplayName;
    }
  }
  /**
   * Stays GENERAL for every constructor that takes no Type.
   */
  private Type fType = Type.GENERAL;

  public StoredProcedureException() {
    super();
  }
  public StoredProcedureException(final String errorMessage) {
    super (errorMessage);
  }
  public StoredProcedureException(final String errorMessage, final Throwable cause) {
    super (errorMessage, cause);
  }
  public StoredProcedureException(final Throwable cause) {
    super (cause);
  }
  public StoredProcedureException(final Type type, final String errorMessage) {
    super(errorMessage);
    fType = type;
  }
  public StoredProcedureException(final Type type, final String errorMessage, final Throwable cause) {
    super(errorMessage, cause);
    fType = type;
  }
  public StoredProcedureException(final Type type, final Throwable cause) {
    super(type.toString(), cause);
    fType = type;
  }
  public StoredProcedureException(final Type type) {
    super(type.toString());
    fType = type;
  }

  /**
   * Method to return the type of the current exception..
   *
   * @return Type of exception thrown
   */
  public Type getType() {
    return fType;
  }
}
