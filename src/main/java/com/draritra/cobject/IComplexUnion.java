package com.draritra.cobject;

/**
 * Union complex object whose concrete schema is selected from a set of alternatives.
 */
public interface IComplexUnion extends IComplexObject
{

    /**
     * <p>Returns the selected type of this union complex object. If the type
     * of this complex object has already been selected, this method simply
     * retrieves the selected type's qualified name. Otherwise it attempts to
     * determine the schema from the defined fields. If the type can not be
     * determined a null is returned.</p>
     *
     * @return The qualified name of the selected schema.
     */
    String getSelectedType();
    /**
     * Selects by qualified name. Unlike the schema-type overload, it reports nothing back.
     */
    void setSelectedType(String selectedType);

    /**
     * Determine the selected type; does not change any values.  Does not cast any values.
     */
    String determineSelectedType();

    /**
     * The union type itself, whereas getType is narrowed to a schema type.
     */
    ComplexObjectUnionSchemaType getUnionType();

    @Override
    ComplexObjectSchemaType getType();

    /**
     * <p>Selects the type of this union complex object. If the selected type
     * is not valid for this union this method has no effect on this complex
     * object.<p>
     *
     * @param selectedType
     *            The selected schema.
     * @return The qualified name of the selected schema or null if the selection is not valid
     */
    String setSelectedType(ComplexObjectSchemaType selectedType);
}
