/*
 * Renders a ComplexObject input as a pretty-printed XML document and stores that document as the
 * result's value. The input is first rebuilt under a type name taken from its schema's label
 * facet, falling back to root, so the transformer receives that name rather than the original
 * schema's. An XML Transformer is then built for the call and applied to the rebuilt object.
 * Non-ComplexObject input and any failure during the rebuild or transform both come out as
 * AdapterRuleException.
 */
package com.glide.transform.adapter;

import com.glide.transform.ConverterResult;
import com.glide.transform.adapter.config.AdapterRuleId;
import com.glide.transform.adapter.config.IFlowAdapterRule;
import com.glide.transform.adapter.exceptions.AdapterRuleException;
import com.glide.transform.transformer.Transformer;
import com.glide.transform.transformer.TransformerDefinition;
import com.glide.transform.transformer.TransformerResult;
import com.glide.transform.transformer.TransformerRuleList;
import com.glide.transform.transformer.TransformerType;
import com.draritra.cobject.ComplexObject;
import com.draritra.cobject.ComplexObjectSchema;

import java.util.Map;

@AdapterRuleId(id = "84180d25b7333300b599d5e1de11a9ae")
public class COToXMLAdapterRule extends AdapterRule implements IFlowAdapterRule {

    /**
     * configParameter is not read, because this rule takes no configuration.
     */
    public COToXMLAdapterRule(String id, String name, Map<String, ?> configParameter) {
        super(id, name);
    }

    public AdapterRuleType getRuleType() {
        return AdapterRuleType.TO_XML;
    }

    public Map<String, String> getSerializableFields() {
        return null;
    }

    /**
     * Every exception is caught below and rethrown as an AdapterRuleException with the same
     * message, including the one thrown for unsupported input. AdapterRule.evaluate then records
     * that message as the result's error.
     */
    protected ConverterResult evaluate0(ConverterResult input) throws AdapterRuleException {
        try {
            if (input.getValue() != null && ComplexObject.class.isAssignableFrom(input.getValue().getClass())) {
                    ComplexObject inputCO = (ComplexObject)input.getValue();
                    // If the schema type carries a label facet attribute such as Order, the type
                    // name becomes Order. Without one it becomes root.
                    String schemaRootTypeName = inputCO.getSchema().getType().getDefaultFacetAttribute(LABEL).isPresent() ?
                                                inputCO.getSchema().getType().getDefaultFacetAttribute(LABEL).get() :
                                                 ROOT;

                    // Clone the schema under the root type name
                    ComplexObjectSchema clonedSchema = ComplexObjectSchema.create()
                                                            .withTypeName(schemaRootTypeName)
                                                            .addFields(inputCO.getSchema().getFacetedChildrenMap())
                                                            .build();
                    // Now, we can clone the CO.
                    ComplexObject clonedCOFromInputCO = new ComplexObject(schemaRootTypeName,
                                                                                clonedSchema.getType(),
                                                                                inputCO.getFacetedChildrenMap());

                    // The rule list, the definition with pretty printing, and the Transformer are
                    // all obtained inside evaluate0, so this happens once for every input
                    // evaluated.
                    TransformerRuleList trl = TransformerRuleList.createList(TransformerType.XML, null);
                    TransformerDefinition td = TransformerDefinition.Builder.create(trl)
                                            .withPrettyPrintFormat()
                                            .build();
                    Transformer transformer = Transformer.getInstance(td);

                    TransformerResult tr = transformer.transform(clonedCOFromInputCO);

                    // The ComplexObject is replaced by the transformer's document, so the returned
                    // result holds the XML and no longer the input object.
                    input.setValue(tr.getDocument());

                    return input;
            } else {
                    throw new AdapterRuleException(" Can't transform " + input.getValue() + " to XML. Transform support only Complex Object as input.");
                }


        } catch(Exception ex) {
            throw new AdapterRuleException(ex.getMessage(), ex);
        }

    }

    /**
     * The fallback type name, and below it the facet attribute key that is read for the type name.
     */
    private String ROOT = "root";
    private String LABEL = "label";
}
