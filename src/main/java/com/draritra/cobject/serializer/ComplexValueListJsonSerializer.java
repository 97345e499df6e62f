/*
 * Jackson serializer that writes a ComplexValueList in one of two layouts, chosen by the context's
 * simple-json flag. Simple output is a bare array of raw entry values, wrapped in a one-field
 * object when the list has a name. Typed output is an object with an optional $n and a $cvl array,
 * where most entries record the value's class under $c and its content under $v.
 * ComplexValueListJsonDeserializer reads both layouts back.
 */
package com.draritra.cobject.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.draritra.cobject.ComplexObject;
import com.draritra.cobject.ComplexValueList;
import com.draritra.cobject.IComplexObject;
import com.draritra.cobject.IComplexValue;
import com.draritra.cobject.IComplexValueList;
import com.draritra.cobject.impl.NullComplexValue;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/**
 * Serializes ComplexValueList to json
 *
 */
@SuppressWarnings("deprecation")
public class ComplexValueListJsonSerializer extends StdSerializer<ComplexValueList> {

	private static final long serialVersionUID = 1L;

	public ComplexValueListJsonSerializer(Class<? extends ComplexValueList>  t) {
		super((Class) t);
	}
	
	
	@Override
	public void serialize(final ComplexValueList cvl, final JsonGenerator jgen,	final SerializerProvider p) throws IOException {
		
		// The context found for the list's type is stored under ctx on the provider before
		// anything is written.
		SerializerContext ctx = SerializationContext.findContext(p, cvl.getType());
		p.setAttribute("ctx", ctx);
		
		final String cvlName = cvl.getRealName();
		
		try {
			// For example, a list named items holding 1 and 2 writes {"items":[1,2]} in simple
			// mode and {"$n":"items","$cvl":[...]} in typed mode. An unnamed simple list is just
			// [1,2].
			if (ctx.isSimpleJson()) {
				if(cvlName != null) {
					jgen.writeStartObject();
					jgen.writeFieldName(cvlName);
				}
			} else {
				jgen.writeStartObject();
				if(cvlName != null) {
					jgen.writeObjectField("$n", cvlName);
				}
				jgen.writeFieldName("$cvl");
			}

			jgen.writeStartArray();
			
			if (!cvl.isEmpty()) {
				writeComplexValueList(cvl, jgen, ctx);
			}
			
			jgen.writeEndArray();
			
			// The closing brace must mirror the opening: typed mode always opened an object, while
			// simple mode opened one only for a named list.
			if (!ctx.isSimpleJson() || cvlName != null) {
				jgen.writeEndObject();
			}
			
		}catch (Exception e){
			// Any failure, IOException included, is rethrown wrapped in SerializationException.
			throw new SerializationException(e);
		}
	}

	private void writeComplexValueList(final ComplexValueList cvl, JsonGenerator jgen, SerializerContext ctx) throws IOException {

		Iterator<? extends IComplexValueList.Entry> listIterator = cvl.getValue().listIterator();

		while(listIterator.hasNext()) {
			IComplexValueList.Entry listEntry = listIterator.next();
			if(ctx.isSimpleJson()) {
				writeSimpleObject(listEntry, jgen, ctx);
			} else {
				writeObject("$cvli", listEntry, jgen, ctx);
			}
		}
	}

	private  static void writeSimpleObject(IComplexValueList.Entry  value, JsonGenerator jgen,
										   SerializerContext ctx) throws IOException {

		if(value == null) {
			jgen.writeObject(null);
			return;
		}

		final IComplexValue complexValue = value.getEntryValue();

		// Nested lists are passed whole, and other entries contribute only their raw value, so
		// simple output carries no class names.
		jgen.writeObject(complexValue instanceof ComplexValueList ? complexValue : complexValue.getValue());
	}


	private  static void writeObject(String name, IComplexValueList.Entry  value, JsonGenerator jgen,
									SerializerContext ctx) throws IOException {

		if (name == null){
			return;
		}

		// The current path gains $cvli while the entry is written and drops it afterwards.
		ctx.getCurrentPath().push(name);

		writeRawObject(name, value, jgen, ctx);

		ctx.getCurrentPath().pop();
	}
		
		
	private  static void writeRawObject(String name, IComplexValueList.Entry  value, JsonGenerator jgen,
										SerializerContext ctx) throws IOException {
		
		if (name == null){
			return;
		}
		
		if (value == null) {
			jgen.writeNull();
			return;
		} 
		
		IComplexValue cv = value.getEntryValue();
		
		if (cv instanceof NullComplexValue) {
			jgen.writeNull();
			return;
		}
		
		// This method is reached only in typed mode, so in practice this branch handles List
		// values, writing them under the entry's segment name without $c or $v.
		if (ctx.isSimpleJson()  || cv instanceof List) {
			jgen.writeObjectField(value.getEntrySegment().segmentName(), cv);
			return;
		}
		
		//preserving type
		
		Object objValue;
		Class objClazz;
		
		// A nested complex object is wrapped in an envelope and labeled with ComplexObject as its
		// class. On read, an object-shaped $v goes back through
		// ComplexObjectSerializer.deserialize.
		if (cv instanceof ComplexObject) {
			
			objValue = new ComplexObjectEnvelope((IComplexObject)cv, SerializerUtil.getSerializerVersion(), ComplexObjectEnvelope.SerializationFormat.JSON);
			objClazz = ComplexObject.class;
			
		} else {
			objValue =  cv.getValue();
			// Other values record their runtime class; a String value, for example, gives
			// java.lang.String under $c.
			objClazz =  objValue.getClass();
		} 
	
		// Produces {"$cvli":{"$c":...,"$v":...}}, the shape the deserializer's getComplexValue
		// expects.
		jgen.writeStartObject();
		jgen.writeFieldName(name);
		jgen.writeStartObject();
		jgen.writeObjectField("$c", objClazz);
		jgen.writeObjectField("$v", objValue);
		jgen.writeEndObject();
		jgen.writeEndObject();

		
	}
}
