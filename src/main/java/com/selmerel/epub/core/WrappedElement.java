/*
 * Makes a DOM element serializable by writing it out as XML text. The element field is transient,
 * so default serialization skips it and only these Externalizable methods move it. writeExternal
 * runs the element through an identity Transformer into a string and writes that with writeUTF.
 * readExternal reads the string back, parses it into a new Document and keeps its root element.
 * Failures on either side are logged and rethrown as IOException, so callers see one exception
 * type.
 */
package com.selmerel.epub.core;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class WrappedElement implements Externalizable {

    transient Element element;

    /**
     * Externalizable needs a public no-argument constructor; element stays null until readExternal
     * sets it.
     */
    public WrappedElement() {
    }

    public WrappedElement(Element element) {
        this.element = element;
    }

    public Element getElement() {
        return element;
    }

    public void writeExternal(ObjectOutput oo) throws IOException {
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            StreamResult str = new StreamResult(new StringWriter());
            DOMSource src = new DOMSource(element);
            t.transform(src, str);
            // writeUTF can only write strings whose encoded length is at most 65535 bytes, so a
            // larger element fails here with UTFDataFormatException.
            oo.writeUTF(str.getWriter().toString());
        } catch (TransformerException ex) {
            Logger.getLogger(WrappedElement.class.getName()).log(Level.SEVERE, null, ex);
            throw new IOException("Could not eserialize element: "+ex.getMessage(), ex);
        }
    }

    public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException {
        DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
        // reject DOCTYPE declarations where the parser supports it, to avoid external entities
        try {
            dbfac.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ignored) {
        }
        // Together with the feature above, this keeps entity references in the text unexpanded
        // when the string is parsed.
        dbfac.setExpandEntityReferences(false);
        try {
            DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
            Document doc = docBuilder.parse(new InputSource(new StringReader(oi.readUTF())));
            // The restored element is the root of a new document, so it has none of the parent or
            // sibling nodes it had before it was written.
            element = doc.getDocumentElement();
        } catch (ParserConfigurationException ex) {
            Logger.getLogger(WrappedElement.class.getName()).log(Level.SEVERE, null, ex);
            throw new IOException("Could not deserialize element: "+ex.getMessage(), ex);
        } catch (SAXException ex) {
            Logger.getLogger(WrappedElement.class.getName()).log(Level.SEVERE, null, ex);
            throw new IOException("Could not deserialize element: "+ex.getMessage(), ex);
        }
    }
}
