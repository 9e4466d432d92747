/*
 * Declares how one object is written as XML to an output stream and read back from an input stream
 * as the class the caller asks for.
 */
package com.fennerix.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The stream methods of an XML reader and writer. Failures reach the caller as IOException.
 */
public interface XmlReaderWriter {
	public void writeToStream(Object obj, OutputStream pOutput) throws IOException;

	public <T> T readFromStream(Class<T> clazz, InputStream pInput) throws IOException;
}
