package com.glide.util;

/**
 * Subclass of GlideProperty that supports enum values.
 * The property is set as a String internally and converted to an
 * enum through a transform method during the notify process.
 * Values are upper-cased before being matched to the enum constants.
 * <br/><br/>
 * Typed enum values are wrapped inside the property value as String.
 * <ul><ul>setProperty("glide.my.property","SOME_VALUE")</ul>
 * <ul>getEnumValue() returns an enum of type MyEnum with value MyEnum.SOME_VALUE </ul><br/>
 * @param <T> Enum generic type for property value
 * 
 * @see GlideProperty
 */
public class GlideEnumProperty<T extends Enum<T>> extends GlideProperty {
	private Class<T> fClass;
	private T fDefaultEnumValue;
	private T fEnumValue;

	/**
	 * Constructor for the enum property
	 * <br/>
	 * @param name Name of property
	 * @param clazz Enum class, matches generic type in class
	 * @param defaultValue Default enum value - this provided value provides the generic type T
	 */
	public GlideEnumProperty( String name, Class<T> clazz, T defaultValue ) {
		// The default is stored under its toString text. The starting enum value comes from
		// getValue(), not directly from the default.
		super( name, defaultValue.toString() );
		fClass = clazz;
		fDefaultEnumValue = defaultValue;
		setEnumValue( getValidatedEnumValue( getValue() ) );
	}

	/**
	 * Internal property listener for property update
	 */
	@Override
	public void notify( String propertyName, String changedFrom, String changedTo ) {
		// Invalid or empty values are replaced by the default before super.notify, so it receives
		// the normalized name. fEnumValue changes only after super.notify returns.
		T newValue = getValidatedEnumValue( changedTo );
		super.notify( propertyName, changedFrom, newValue.toString() );
		setEnumValue( newValue );
	}

	/**
	 * Get an enum value that matches the class T of the enum property
	 * @return Enum value for this property
	 */
	public final T getEnumValue() {
		return fEnumValue;
	}

	private T getValidatedEnumValue( String unvalidatedValue ) {
		if ( StringUtil.nil( unvalidatedValue ) ) {
			return fDefaultEnumValue;
		} else {
			T newValue = fDefaultEnumValue;
			try {
				// Input is upper-cased, so "some_value" matches SOME_VALUE, and a constant with
				// lowercase letters can never match. Unknown names log a warning and keep the
				// default.
				newValue = Enum.valueOf( fClass, unvalidatedValue.toUpperCase() );
			} catch ( IllegalArgumentException e ) {
				Log.warn( "Invalid value for property " + this.getName() + ": " + unvalidatedValue + ", using default value " + fDefaultEnumValue );
			}
			return newValue;
		}
	}

	private void setEnumValue( T value ) {
		fEnumValue = value;
	}

}
