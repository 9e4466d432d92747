/*
 * Runs XmlUtil end to end through in-memory streams. Each test writes with the write helper and
 * parses bytes or strings with read, asking for Object so that the XML alone decides the type. The
 * write helper's stream fails the test if XmlUtil closes it. The tests check cyclic references,
 * replacement of XmlSerializable objects, rejected types, when aliases take effect, renamed enum
 * constants, interning, class loading and the encrypted envelope.
 */
package com.fennerix.util.xml;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.slf4j.helpers.BasicMarkerFactory;

import com.thoughtworks.xstream.security.ForbiddenClassException;

class XmlUtilTest {

	static class Node {
		String name;
		Node next;

		Node(String name) {
			this.name = name;
		}
	}

	enum Color { RED, GREEN }

	/**
	 * JUnit creates a new test instance for each test method by default, so an alias set on this
	 * field in one test does not carry into another.
	 */
	private final XmlUtil util = new XmlUtil(getClass().getClassLoader());

	private static byte[] write(XmlUtil xml, Object obj) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream() {
			@Override
			public void close() {
				fail("the caller's stream must stay open");
			}
		};
		xml.writeToStream(obj, out);
		return out.toByteArray();
	}

	private static Object read(XmlUtil xml, byte[] data) throws IOException {
		return xml.readFromStream(Object.class, new ByteArrayInputStream(data));
	}

	private static Object read(XmlUtil xml, String data) throws IOException {
		return read(xml, data.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * alpha to beta and back to alpha: a round trip keeps this shape only if references are
	 * restored by identity.
	 */
	private static Node cycle() {
		Node a = new Node("alpha");
		a.next = new Node("beta");
		a.next.next = a;
		return a;
	}

	@Test
	void writeThenReadKeepsValuesAndCycle() throws IOException {
		Node a = (Node) read(util, write(util, cycle()));
		assertEquals("alpha", a.name);
		assertEquals("beta", a.next.name);
		assertSame(a, a.next.next);
	}

	@Test
	void xmlSerializableIsWrittenAsItsArray() throws IOException {
		XmlSerializable obj = new XmlSerializable() {
			public Object[] getSerializableObjs() {
				return new Object[] {"a", 1};
			}

			public void setSerializableObjs(Object[] objs) {
				fail("read must not call this");
			}
		};
		// The result is the plain array from getSerializableObjs; setSerializableObjs staying
		// uncalled shows that reading does not rebuild the wrapper.
		assertArrayEquals(new Object[] {"a", 1}, (Object[]) read(util, write(util, obj)));
	}

	@Test
	void forbiddenTypeAndMalformedXmlThrowXmlException() throws IOException {
		// The SLF4J type is refused on read, and XStream's ForbiddenClassException arrives as the
		// cause of an XmlException.
		XmlException e = assertThrows(XmlException.class, () -> read(util, "<org.slf4j.helpers.BasicMDCAdapter/>"));
		assertInstanceOf(ForbiddenClassException.class, e.getCause());
		// Unterminated XML is also reported as XmlException rather than as a raw parser error.
		assertThrows(XmlException.class, () -> read(util, "<string>unclosed"));
	}

	@Test
	void aliasesReadOtherNamesOfForeignTypes() throws IOException {
		XmlUtil before = new XmlUtil(getClass().getClassLoader());
		// A global alias reaches only instances created afterwards: after resolves the name, while
		// before, built earlier, needs its own alias.
		XmlUtil.setGlobalAlias("globalMarkers", BasicMarkerFactory.class);
		XmlUtil after = new XmlUtil(getClass().getClassLoader());
		assertInstanceOf(BasicMarkerFactory.class, read(after, "<globalMarkers/>"));
		assertThrows(XmlException.class, () -> read(before, "<globalMarkers/>"));
		before.setAlias("markers", BasicMarkerFactory.class);
		assertInstanceOf(BasicMarkerFactory.class, read(before, "<markers/>"));
	}

	@Test
	void enumAliasLoadsOldNameAsNewConstant() throws IOException {
		// BLUE is no Color constant; on read the alias turns that text into GREEN, while RED, a
		// real constant, still reads as itself.
		util.setEnumAlias(Color.class, "BLUE", Color.GREEN);
		String red = new String(write(util, Color.RED), StandardCharsets.UTF_8);
		assertSame(Color.GREEN, read(util, red.replace(">RED<", ">BLUE<")));
		assertSame(Color.RED, read(util, red));
	}

	@Test
	void interningReturnsTheInternedString() throws IOException {
		// assertSame against a literal passes only if the parsed string was interned, because
		// literals come from the JVM string pool.
		assertSame("interned value", read(util.useInterning(), "<string>interned value</string>"));
	}

	@Test
	void classNamesResolveThroughTheGivenLoader() throws IOException {
		List<String> asked = new ArrayList<>();
		// Records every class name it is asked for and then delegates, so the test can see that
		// Node was resolved through this loader.
		ClassLoader loader = new ClassLoader(getClass().getClassLoader()) {
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				asked.add(name);
				return super.loadClass(name, resolve);
			}
		};
		XmlUtil xml = new XmlUtil(loader);
		assertEquals("alpha", ((Node) read(xml, write(xml, cycle()))).name);
		assertTrue(asked.contains(Node.class.getName()), asked.toString());
	}

	@Test
	void encryptedRoundTripHidesTheXml() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		util.writeAndEncrypt(cycle(), out);
		// The plaintext name must not show up anywhere in the written bytes.
		assertFalse(out.toString(StandardCharsets.UTF_8).contains("alpha"));
		Node a = util.readAndDecrypt(Node.class, new ByteArrayInputStream(out.toByteArray()));
		assertSame(a, a.next.next);
	}

	@Test
	void decryptionFailureReturnsNull() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		util.writeAndEncrypt("secret", out);
		// The encrypted output is itself XML for a byte array, so a plain read yields the sealed
		// bytes; flipping one bit of the last byte spoils them.
		byte[] sealed = (byte[]) read(util, out.toByteArray());
		sealed[sealed.length - 1] ^= 1;
		// readAndDecrypt reports the failed decryption as null instead of throwing.
		assertNull(util.readAndDecrypt(String.class, new ByteArrayInputStream(write(util, sealed))));
		byte[] plain = write(util, "plain".getBytes(StandardCharsets.UTF_8));
		// Unencrypted bytes wrapped the same way also give null.
		assertNull(util.readAndDecrypt(String.class, new ByteArrayInputStream(plain)));
	}
}
