/*
 * Builds one ComplexObject per record as transformer output. Each newRecord call starts a fresh
 * object, which is either empty with the configured schema type or generated from a path map. Each
 * add then writes a value at a target path, resolved with the chosen path syntax and the given
 * array indexes. getObject returns the object of the current record. Calls to add need an earlier
 * newRecord, since fResult starts out null.
 */
package com.glide.transform.transformer;

import com.glide.path.Path;
import com.glide.path.PathSyntaxType;
import com.draritra.cobject.ComplexObject;
import com.draritra.cobject.ComplexObjectNamespace;
import com.draritra.cobject.ComplexObjectSchemaType;
import com.draritra.cobject.OnDemandComplexObject;

import java.util.List;
import java.util.Map;

public class ComplexObjectOutputStrategy implements ITransformerOutputStrategy {

    /**
     * Not final, because the path-map newRecord replaces it with the type of the object it
     * creates, and later empty records then use that type.
     */
    private ComplexObjectSchemaType fType;
    private final PathSyntaxType fPathType;
    /**
     * The object for the current record, replaced on every newRecord call.
     */
    private ComplexObject fResult;
    
    /**
     * Create a ComplexObjectOutputStrategy with a default type of
     * {@link ComplexObjectNamespace#OBJECT}, and a default PathSyntaxType of
     * {@link PathSyntaxType#NODEPATH}
     */
    public ComplexObjectOutputStrategy() {
        this(ComplexObjectNamespace.OBJECT,PathSyntaxType.NODEPATH);
    }

    /**
     * Create a ComplexObjectOutputStrategy with the specified
     * {@link ComplexObjectSchemaType}, and use the default PathSyntaxType of
     * {@link PathSyntaxType#NODEPATH}
     */
    public ComplexObjectOutputStrategy(ComplexObjectSchemaType type) {
        this(type,PathSyntaxType.NODEPATH);
    }

    /**
     * Create a ComplexObjectOutputStrategy with a default type of
     * {@link ComplexObjectNamespace#OBJECT}, and the provided
     * PathSyntaxType
     */
    public ComplexObjectOutputStrategy(PathSyntaxType pathType) {
        this(ComplexObjectNamespace.OBJECT,pathType);
    }

    /**
     * Create a ComplexObjectOutputStrategy with the specified
     * {@link ComplexObjectSchemaType}, and the provided
     * PathSyntaxType
     */
    public ComplexObjectOutputStrategy(ComplexObjectSchemaType type, PathSyntaxType pathType) {
        fType = type;
        fPathType = pathType;
    }
    
    @Override
    public void newRecord() {
        fResult = new ComplexObject(fType);
    }

    @Override
    public void newRecord(Map<String, Object> pathMap) {
        OnDemandComplexObject onDemandComplexObject = new OnDemandComplexObject();
        // The generated object must have an object at its root, so a path map whose first key
        // points into an array is rejected before anything is built.
        if( isTopArray(pathMap)) {
            throw new UnsupportedOperationException("Top level arrays are not supported.");
        }
        fResult = onDemandComplexObject.createComplexObject(pathMap, fPathType);
        fType = fResult.getType();
    }

    @Override
    public void add(Object object, List<Integer> pathIndexes, String targetPath) {
        // pathIndexes supply the array positions that targetPath needs when it is resolved into
        // segments.
        fResult.setRawValue(Path.segmentIterableFor(fPathType, targetPath, pathIndexes), object);
    }

    @Override
    public void add(List<Object> objects, List<Integer> pathIndexes,String targetPath) {
        // The cast selects the single-object overload, so the whole list is stored as one raw
        // value instead of this method calling itself.
        add((Object)objects, pathIndexes, targetPath);        
    }

    @Override
    public ComplexObject getObject() {
        return fResult;
    }

    public ComplexObjectSchemaType getSchemaType() {
        return fType;
    }
    
    /**
     * Looks only at the first key the map yields, so an empty map throws NoSuchElementException.
     * For example, the NODEPATH key "[0].name" counts as a top array, and any syntax not listed
     * gives false.
     */
    private boolean isTopArray(Map<String, Object> pathMap) {
        String key = pathMap.keySet().iterator().next();
        switch (fPathType) {
            case JPATH: {
                return key.startsWith("$.[");
            }
            case XPATH: {
                return key.startsWith("/[");
            }
            case NODEPATH: {
                return key.startsWith("[");
            }
            default: {
                return false;
            }
        }
    }
}
