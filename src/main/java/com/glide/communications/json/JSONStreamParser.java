/*
 * Turns a JSON document into table rows: a path selects the repeating JSON objects, and each
 * selected object becomes one list of name/value tuples. The constructor opens the document,
 * selects the first match and then loads headers; getNext serves any rows buffered in the
 * superclass, converts the current object and advances the path, while hasNext reports whether
 * either source remains. Scalar children become columns directly, while nested objects and arrays
 * are serialized back into JSON-like text and can also be flattened into slash-joined columns.
 * Each element is discarded once converted.
 */
package com.glide.communications.json;

import com.glide.communications.AbstractStreamParser;
import com.draritra.json.xpath.Element;
import com.draritra.json.xpath.SNXPathJSON;
import com.draritra.json.xpath.SNXPathNavigatorJSON;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.json.JsonValue;

public class JSONStreamParser extends AbstractStreamParser
{
    /**
     * Joins a parent path and a child name when nested objects are flattened into columns, as in
     * address/city.
     */
    public static final String JSON_PATH_SEPERATOR = "/";
    /**
     * Separator between members inside serialized objects and arrays; the trailing one is trimmed
     * before the closing bracket.
     */
    public static final String JSON_CHILD_SEPERATOR = ", ";
    /**
     * Path used for wrapped input: WrappedRootInputStream places the raw document under a records
     * key, and the repeated name addresses that array's entries, matching the rule in getNext that
     * array paths duplicate the array name.
     */
    public static final String WRAPPED_XPATH = "/records/records";
    
    private SNXPathJSON fXpath;
    private Element fCurrentElement;
    private boolean fIsExpandChildren;
    private boolean fIsDiscardArray;
    private boolean fIsDataInSingleColumn;
    private String fDataColumnName;
    
    public JSONStreamParser(String xpath, InputStream inputStream, int dataSample, boolean expandCollection, boolean discardArrays, boolean singleColData, String singleColName) throws Exception {
        // The bare path // stands for every top-level record, so the stream is wrapped in a root
        // object to give a top-level array a name. This swap must come before validateXPath, which
        // rejects any path containing //.
        if ("//".equals(xpath)) {
            // This means we need to wrap the input in a root for parsing
            inputStream = new WrappedRootInputStream(inputStream); 
            xpath = WRAPPED_XPATH;
        }
        
        validateXPath(xpath);
        fXpath = new SNXPathJSON(xpath);
        SNXPathNavigatorJSON navigator = new SNXPathNavigatorJSON();
        fXpath.setNavigator(navigator);
        fXpath.setDiscard(true);
        fIsExpandChildren = expandCollection;
        fIsDiscardArray = discardArrays;
        fIsDataInSingleColumn = singleColData;
        // Single-column mode keeps arrays and turns expansion on, overriding the caller's flags;
        // getNext then passes a null tuple list, so expansion adds no extra columns in that mode.
        if (fIsDataInSingleColumn) {
            fIsDiscardArray = false;
            fIsExpandChildren = true;
        }
        fDataColumnName = singleColName;
        // The document is opened and the first match selected before loadHeaders runs, so
        // fCurrentElement is already set when headers are loaded.
        Object doc = navigator.getDocument(inputStream);
        setNextElement(fXpath.selectFirstNode(doc));
        loadHeaders(dataSample);
    }
  
    /**
     * Defaults to multi-column output with no single data column.
     */
    public JSONStreamParser(String xpath, InputStream inputStream, int dataSample, boolean expandCollection, boolean discardArrays) throws Exception {
        this(xpath, inputStream, dataSample, expandCollection, discardArrays, false, null);
    }
    
    /**
     * Also defaults to discarding arrays.
     */
    public JSONStreamParser(String xpath, InputStream inputStream, int dataSample, boolean expandCollection) throws Exception {
        this(xpath, inputStream, dataSample, expandCollection, true, false, null);
    }
    
    private void validateXPath(String xpath) throws Exception
    {
        // Rejects any occurrence of //, e.g. /a//b, not only a leading one.
        if(xpath.contains("//")){
            throw new Exception(xpath+" contains an invalid element //. Path should always starts with / (root) and seperate elements by /.");
        }
    }
      
    private void setNextElement(Object node) throws Exception
    {
        // A null node means the path has no more matches; hasNext turns false once the buffer is
        // also empty. Any match that is not an Element raises an exception.
        if (node == null)
        {
            fCurrentElement = null;
            return;
        }
        else if (node instanceof Element)
        {
            fCurrentElement = (Element)node;
        } else {
            throw new Exception("Node " + node.toString() + " is not an element");
        }
    }
    
    @Override
    public List<Tuple> getNext() throws Exception
    {
        
        List<Tuple> values = null;
        // Rows already held in the superclass's fBufferIterator are returned before the current
        // element is read.
        if (fBufferIterator != null && fBufferIterator.hasNext())
        {
            return fBufferIterator.next();
        }
        values = new ArrayList<>();
        // Callers must check hasNext first, because fCurrentElement is null after the last match.
        // In single-column mode the whole object becomes one JSON-like string under
        // fDataColumnName.
        if (fIsDataInSingleColumn) {
            values.add(new Tuple(fDataColumnName,processElement(fCurrentElement, null, fCurrentElement.getName())));
        } else {
        
            Iterator<Element> childIterator = fCurrentElement.getChildIterator();
            while (childIterator.hasNext())
            {
                Element element = childIterator.next();
                // A path that lands on an array itself, rather than on its entries, is rejected at
                // its first child.
                if (fCurrentElement.isArray())
                {
                    throw new Exception(fXpath.toString()+" refers to an array without duplicating the array name '"+fCurrentElement.getName()+"'");
                }
                else if (isLeafNode(element))
                {
                    // Scalars become columns directly; a JSON null yields a null value.
                    values.add(new Tuple(element.getName(),getValue(element)));
                    element.discard();
                }
                else
                {
                    if (element.isArray())
                    {
                        // With discarding on, the array contributes no column at all.
                        if (fIsDiscardArray)
                        {
                            discardElement(element);
                        }
                        else
                        {
                            values.add(new Tuple(element.getName(),processArray(element)));
                        }
                    }
                    else
                    {
                        // processElement may add flattened tuples to values before this parent
                        // tuple is added, so {"a":{"b":1}} with expansion yields a/b = 1 first,
                        // then a = {"b" : 1}.
                        values.add(new Tuple(element.getName(),processElement(element,values, element.getName())));
                    }
                }
            }
        }
        // An object with no children, or with only discarded arrays, gives no tuples and is
        // rejected; single-column mode always has exactly one tuple.
        if(values.size()==0){
            throw new Exception ("Can not map the element '"+fCurrentElement.getName()+"' refers from "+fXpath.toString()+" to a table row. Path should always refer JSON Objects.");
        }
        
        // The count rises and the path advances only after a row succeeds, so an exception leaves
        // fCurrentElement on the failing object.
        fParsedRecordCount++;
        setNextElement(fXpath.selectNextNode());
        return values;
    }

    private boolean isLeafNode(Element element)
    {
        // Scalars and JSON null count as leaves; objects, arrays and elements without a value do
        // not.
        return element.getValue() != null && (element.getValue().getValueType() == JsonValue.ValueType.STRING
                || element.getValue().getValueType() == JsonValue.ValueType.NUMBER || element.getValue().getValueType() == JsonValue.ValueType.TRUE
                || element.getValue().getValueType() == JsonValue.ValueType.FALSE || element.getValue().getValueType() == JsonValue.ValueType.NULL);
    }

    private String getValue(Element element)
    {
        // Strings come back unquoted, JSON null as Java null, and numbers and booleans as their
        // JSON text, e.g. 12.5 or true.
        if (element.getValue().getValueType() == JsonValue.ValueType.STRING)
        {
            return element.getStringValue();
        }
        else if(element.getValue().getValueType() == JsonValue.ValueType.NULL) {
            return null;
        } else
        {
            return element.getValue().toString();
        }
    }

    /**
     * Builds JSON-like text for an object, recursing into nested objects with parentPath extended
     * by the child name. For children a = 1 and b = "x" under parentPath p the result is {"a" : 1,
     * "b" : "x"}, and with expansion and a non-null values list, p/a = 1 and p/b = x are added as
     * well.
     */
    private String processElement(Element element, List<Tuple> values, String parentPath)
    {
        String result = "{";
        Iterator<Element> elementIter = element.getChildIterator();
        while (elementIter.hasNext())
        {
            Element childElement = elementIter.next();
            if (isLeafNode(childElement))
            {
                if (fIsExpandChildren && values != null)
                {
                    values.add(new Tuple(parentPath + JSON_PATH_SEPERATOR + childElement.getName(), getValue(childElement)));
                }
                // getLeafString uses the JSON text, so string values stay quoted here, unlike the
                // unquoted value in the expanded column.
                result += getLeafString(childElement) + JSON_CHILD_SEPERATOR;
                childElement.discard();
            }
            else
            {
                if (childElement.isArray())
                {
                    if (fIsDiscardArray)
                    {
                        discardElement(childElement);
                    }
                    else
                    {
                        String childName = childElement.getName();
                        String childValue = processArray(childElement);
                        result += "\"" + childName + "\" : " + childValue + JSON_CHILD_SEPERATOR;
                        if (fIsExpandChildren && values != null)
                        {
                            values.add(new Tuple(parentPath + JSON_PATH_SEPERATOR + childName, childValue));
                        }
                    }
                }
                else
                {
                    String childName = childElement.getName();
                    String childValue = processElement(childElement, values,parentPath+JSON_PATH_SEPERATOR+childElement.getName());
                    result += "\"" + childName + "\" : " + childValue + JSON_CHILD_SEPERATOR;
                    if (fIsExpandChildren && values != null)
                    {
                        values.add(new Tuple(parentPath + JSON_PATH_SEPERATOR + childName, childValue));
                    }
                }

            }
        }
        // Trims the trailing separator; an object with no members yields {}.
        if (result.endsWith (JSON_CHILD_SEPERATOR)) {
            result = result.substring(0, result.lastIndexOf(JSON_CHILD_SEPERATOR));
        }
        element.discard();
        return result + "}";
    }

    /**
     * Serializes an array as [v1, v2]. Nested objects receive null values and paths, so nothing
     * inside an array is flattened into columns, and nested arrays are serialized whatever
     * fIsDiscardArray says.
     */
    private String processArray(Element element)
    {
        String result = "[";
        Iterator<Element> elementIterator = element.getChildIterator();
        while (elementIterator.hasNext())
        {
            Element childElement = elementIterator.next();
            if (isLeafNode(childElement))
            {
                result += childElement.getValue().toString() + JSON_CHILD_SEPERATOR;
                childElement.discard();
            }
            else
            {
                if (childElement.isArray())
                {
                    result += processArray(childElement) + JSON_CHILD_SEPERATOR;
                }
                else
                {
                    result += processElement(childElement, null, null) + JSON_CHILD_SEPERATOR;
                }
            }
        }
        if (result.endsWith (JSON_CHILD_SEPERATOR)) {
            result = result.substring(0, result.lastIndexOf(JSON_CHILD_SEPERATOR));
        }
        element.discard();
        return result + "]";
    }

    /**
     * Produces "name" : value, with the value in its JSON text form.
     */
    private String getLeafString(Element element)
    {
        return "\"" + element.getName() + "\"" + " : " + element.getValue().toString();
    }

    /**
     * Discards the whole subtree depth-first, children before the element itself.
     */
    private void discardElement(Element element)
    {
        if (!isLeafNode(element)){
            Iterator<Element> elementIter = element.getChildIterator();
            while(elementIter.hasNext()){
                Element childElement = elementIter.next();
                discardElement(childElement);
            }
            
        }
        element.discard();
    }
    
    @Override
    public boolean hasNext()
    {
        // True while buffered rows remain or the path still has a current match.
        return (fBufferIterator != null && fBufferIterator.hasNext())
                || fCurrentElement != null;
    }
}
