/*
 * Checked IOException subtype that wraps XML read, write or encryption failures with their cause.
 */
package com.fennerix.util.xml;

import java.io.IOException;

public class XmlException extends IOException {

	private static final long serialVersionUID = -1947654153858546608L;

	public XmlException(String message, Throwable cause) {
		super(message, cause);
	}

}
