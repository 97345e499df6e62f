/*
 * Carries the output of one parse step: whether a row or an out-of-band row was read, the stream
 * state, the extracted values keyed by symbol, and the source record and definition used. The
 * complex-object forms are attached afterwards through the package-private setters. The remove
 * methods drop or shrink parts in place, so getters called later see the reduced data.
 */
package com.glide.transform.transformer;

import com.glide.transform.ConverterResult;
import com.glide.transform.Serializer;
import com.glide.transform.TransformerResultXmlSerializer;

import java.util.List;
import java.util.Map;

public class TransformerResult
{
    public static final String SERIALIZATION_VERSION = "1.0.0";
    private final String fSerializationVersion = SERIALIZATION_VERSION;

    private final boolean fRowReady; // Indicates whether current entity was successfully parsed
    private final boolean fOutOfBandRowReady; // Indicates whether out of band entity was parsed
    private final StreamParserState fStreamState; // Current state of the underlying stream
    private final Map<String,ConverterResult> fRow; // Results in the current row
    private final Map<String,ConverterResult> fOutOfBandRow;
    private final List<Map<String,ConverterResult>> fRows; // If the chunk represents multiple rows
    private final String fDocument; // The unmanipulated document we are extracting data out of
    /**
     * Null until setObject is called; the constructor sets neither this nor fObjects.
     */
    private Object fObject; // Current entity as a complex object
    private List<Object> fObjects;
    private Serializer fSerializer;
    private Object fRecord;
    private TransformerDefinition fTransformerDefinition;

    @SuppressWarnings("UnusedDeclaration")
    public TransformerResult(final boolean rowReady, final boolean outOfBandRowReady, final StreamParserState streamState,
                             final Map<String, ConverterResult> row, final Map<String, ConverterResult> outOfBandRow,
                             final List<Map<String, ConverterResult>> rows,
                             final TransformerDefinition transformerDefinition,
                             final Object record, final String document)
    {
        fRowReady = rowReady;
        fOutOfBandRowReady = outOfBandRowReady;
        fStreamState = streamState;
        fRow = row;
        fOutOfBandRow = outOfBandRow;
        fRows = rows;
        // Each result gets its own XML serializer, and getSerializedTransformerResult hands this
        // object to it.
        fSerializer = new TransformerResultXmlSerializer();
        fTransformerDefinition = transformerDefinition;
        fRecord = record;
        fDocument = document;
    }

    @SuppressWarnings("UnusedDeclaration")
    public boolean isRowReady()
    {
        return fRowReady;
    }

    public boolean isOutOfBandRowReady()
    {
        return fOutOfBandRowReady;
    }

    @SuppressWarnings("UnusedDeclaration")
    public StreamParserState getStreamState()
    {
        return fStreamState;
    }

    public Map<String, ConverterResult> getRow()
    {
        return fRow;
    }

    public Map<String,ConverterResult> getOutOfBandRow()
    {
        return fOutOfBandRow;
    }

    public Object getObject()
    {
        return fObject;
    }

    public List<Object> getObjects()
    {
        return fObjects;
    }

    @SuppressWarnings("UnusedDeclaration")
    public List<Map<String, ConverterResult>> getRows()
    {
        return fRows;
    }

    @SuppressWarnings("UnusedDeclaration")
    public String getDocument()
    {
        return fDocument;
    }

    @SuppressWarnings("UnusedDeclaration")
    public String getSourceRecord()
    {
        // Returns null when no record was given or removeSourceRecord has run; otherwise returns
        // the record's toString().
        return null != fRecord ? fRecord.toString() : null;
    }

    @SuppressWarnings("UnusedDeclaration")
    public void removeSourceRecord()
    {
        fRecord = null;
    }

    @SuppressWarnings("UnusedDeclaration")
    public String getSerializedTransformerDefinition()
    {
        // Returns null when the definition was never given or has been removed.
        return null != fTransformerDefinition ? fTransformerDefinition.serialize() : null;
    }

    @SuppressWarnings("UnusedDeclaration")
    public void removeTransformerDefinition()
    {
        fTransformerDefinition = null;
    }

    @SuppressWarnings("UnusedDeclaration")
    public String getSerializedTransformerResult()
    {
        return fSerializer.serialize( this );
    }

    /**
     * Rebuilds each scalar value of the main row and the out-of-band row from its string form
     * alone. In the main row nested maps and lists are walked. In the out-of-band row they are
     * passed whole to the copy constructor.
     */
    @SuppressWarnings("UnusedDeclaration")
    public void removeResultHistory()
    {
        if (null != fRow)
        {
            removeHierarchicalMapHistory(fRow);
        }

        if (null != fOutOfBandRow)
        {
            for (final Map.Entry<String, ConverterResult> e : fOutOfBandRow.entrySet())
            {
                // setValue replaces values without adding or removing keys, so changing entries
                // while iterating the entry set is allowed.
                if ((e.getValue().getValue() instanceof Map) || (e.getValue().getValue() instanceof List))
                {
                    e.setValue(new ConverterResult(e.getValue()));
                }
                else
                {
                    e.setValue(new ConverterResult(e.getValue().getStringValue()));
                }
            }
        }
    }

    @SuppressWarnings ( "unchecked")
    public void removeHierarchicalMapHistory(final Map<String, ConverterResult> row)
    {
        // Recurses into maps, and into lists only when their first element is a Map; every element
        // of such a list is then treated as a map. An empty list, or one that starts with a
        // scalar, is left as it is.
        for (final Map.Entry<String, ConverterResult> e : row.entrySet())
        {
            final ConverterResult cr = e.getValue();
            final Object crtValue = cr.getValue();

            if (crtValue instanceof Map)
            {
                removeHierarchicalMapHistory((Map)crtValue);
            }
            else if (crtValue instanceof List)
            {
                final List list = (List)crtValue;
                if (!list.isEmpty() && (list.get(0) instanceof Map))
                {
                    for (final Object o : list)
                    {
                        removeHierarchicalMapHistory((Map)o);
                    }
                }
            }
            else
            {
                // Keeps only the string value of a leaf result.
                e.setValue(new ConverterResult(cr.getStringValue()));
            }
        }
    }

    public String getTransformerId()
    {
        // There is no null check: this throws NullPointerException after
        // removeTransformerDefinition or when no definition was given.
        return fTransformerDefinition.getId();
    }

    @SuppressWarnings("UnusedDeclaration")
    public String getSerializationVersion()
    {
        return fSerializationVersion;
    }

    // Package access setters.
    void setObject(final Object object)
    {
        // Package-private, so only code in this package attaches the complex-object form after the
        // result is built.
        fObject = object;
    }

    void setObjects(final List<Object> objects)
    {
        fObjects = objects;
    }
}
