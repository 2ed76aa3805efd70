// Host stand-in: android.util.Xml.parse for Robolectric, handed on to the JDK's SAX parser.
package stub;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Host stand-in: Robolectric, the app's Android host here, ships no native code for Android's
 * Expat parser, so android.util.Xml.parse(String, ContentHandler) hands on to the JDK's
 * namespace-aware SAX parser. Registered in robolectric.properties.
 */
@Implements(android.util.Xml.class)
public class ShadowXml {
	@Implementation
	protected static void parse(String xml, ContentHandler contentHandler) throws SAXException {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XMLReader reader = factory.newSAXParser().getXMLReader();
			reader.setContentHandler(contentHandler);
			reader.parse(new InputSource(new StringReader(xml)));
		} catch (IOException | ParserConfigurationException e) {
			throw new AssertionError(e);
		}
	}
}
