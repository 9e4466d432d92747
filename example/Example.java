/*
 * Builds two tasks whose second links back to the first, writes them to XML in memory, prints the
 * text and reads it back, checking that the loop returns as the same object.
 */
import com.fennerix.util.xml.XmlUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class Example {
	static class Task {
		String title;
		Task next;
	}

	public static void main(String[] args) throws Exception {
		Task first = new Task();
		first.title = "write";
		first.next = new Task();
		first.next.title = "read";
		first.next.next = first; // a cycle, written as an id reference

		XmlUtil xml = new XmlUtil(Example.class.getClassLoader());
		// Task is outside com.fennerix, so reading it needs an alias.
		xml.getXStreamOut().alias("task", Task.class);
		xml.setAlias("task", Task.class);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		xml.writeToStream(first, out);
		System.out.println(out.toString("UTF-8"));

		Task back = xml.readFromStream(Task.class, new ByteArrayInputStream(out.toByteArray()));
		// The == test is true only if the read graph links back to the very instance it started
		// from rather than to a copy.
		System.out.println(back.title + " -> " + back.next.title + ", cycle kept: " + (back.next.next == back));
	}
}
