package com.garrorel.animeradio;

import android.util.Xml;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.XMLReader;

import javax.xml.parsers.SAXParserFactory;

/**
 * Robolectric has no native Expat, so android.util.Xml.parse (RadioList reads playlist.xml with it)
 * dies with UnsatisfiedLinkError. This gives Xml the JDK's namespace-aware SAX reader instead, as
 * the device's Expat reader is. Registered for every test in robolectric.properties.
 */
@Implements(Xml.class)
public class ShadowXml {

    @Implementation
    protected static XMLReader newXMLReader() throws Exception {
        SAXParserFactory factory = SAXParserFactory.newDefaultInstance();
        factory.setNamespaceAware(true);
        return factory.newSAXParser().getXMLReader();
    }
}
