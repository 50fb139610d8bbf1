package com.brilazo.host;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * Stand-in for Android's SAX parser factory on the JVM that runs the app under Robolectric.
 * Android's SAXParserFactory (Expat) is namespace-aware by default, so the app's handlers read
 * local names; the JVM's default one is not. Named in META-INF/services of the test classpath, it
 * hands out the JVM's parser with namespaces on, as a device does.
 */
public class NamespaceAwareSAXParserFactory extends SAXParserFactory {

	private final SAXParserFactory factory = SAXParserFactory.newDefaultInstance();

	public NamespaceAwareSAXParserFactory() {
		factory.setNamespaceAware(true);
	}

	@Override
	public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
		// Settings such as setNamespaceAware(false) made on this factory never reach the inner
		// one.
		return factory.newSAXParser();
	}

	@Override
	public void setFeature(String name, boolean value) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		factory.setFeature(name, value);
	}

	@Override
	public boolean getFeature(String name) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		return factory.getFeature(name);
	}
}
