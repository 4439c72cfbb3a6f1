package com.calvabex.alertbar;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads a small XML feed (such as the live-TV RSS) into a DOM.
 */
public class XmlDOMParser
{
    public Document getDocument(InputStream inputStream) throws Exception
    {
        try
        {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputStream);
        }
        finally
        {
            inputStream.close();
        }
    }

    /**
     * Trimmed text of the first child element named tag, or "" if there is none.
     */
    public String getValue(Element element, String tag)
    {
        NodeList nodes = element.getElementsByTagName(tag);
        if (nodes.getLength() == 0)
        {
            return "";
        }
        return nodes.item(0).getTextContent().trim();
    }
}
