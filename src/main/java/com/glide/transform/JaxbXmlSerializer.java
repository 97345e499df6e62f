/*
 * Serializes any JAXB-annotated object to formatted XML and reads XML back into a requested type
 * through a StAX reader. A new JAXBContext is built on every call, for the object's runtime class
 * or for the target type. JAXB and stream exceptions are not passed on: serialization yields a
 * placeholder element and deserialization yields null.
 */
package com.glide.transform;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class JaxbXmlSerializer implements Serializer {
    private static final String BEGIN_SYMBOL = "<";
    private static final String END_SYMBOL = ">";
    private static final String CLOSE_TAG_SYMBOL = "/";

    @Override
    public String serialize(Object object) {
        StringWriter stringWriter = new StringWriter();
        String xml;
        try {
            JAXBContext jaxbContext = JAXBContext.newInstance(object.getClass());
            Marshaller marshaller = jaxbContext.createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            marshaller.marshal(object, stringWriter);
            xml = stringWriter.toString();
        } catch (JAXBException e) {
            // For a ConverterResult this gives <ConverterResult>serializer
            // failed</ConverterResult>.
            xml = beginTag(object) + "serializer failed" + endTag(object);
        }
        return xml;
    }

    @Override
    public <T> T deserialize(String xml, Class<T> type) {
        T object;
        try {
            JAXBContext jaxbContext = JAXBContext.newInstance(type);
            Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
            // parse without DTDs or external entities
            XMLInputFactory inputFactory = XMLInputFactory.newInstance();
            inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
            XMLStreamReader streamReader = inputFactory.createXMLStreamReader(new StringReader(xml));
            // The cast to T is unchecked, so a type mismatch surfaces only where the caller uses
            // the result.
            object = (T) unmarshaller.unmarshal(streamReader);

        } catch (JAXBException | XMLStreamException e) {
            // Callers must treat null as a parse or binding failure.
            object = null;
        }

        return object;
    }

    private static String beginTag(final Object object) {
        return BEGIN_SYMBOL + object.getClass().getSimpleName() + END_SYMBOL;
    }

    private static String endTag(final Object object) {
        return BEGIN_SYMBOL + CLOSE_TAG_SYMBOL + object.getClass().getSimpleName() + END_SYMBOL;
    }
}
