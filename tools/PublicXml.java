/*
 * Collects every resource that the given res directory defines into a map keyed "type/name" that
 * holds each name as written, then reads the R.java text class by class and writes a public entry
 * for each constant it can match to that map. It also writes an id item for every id constant.
 * readValues fills the map from values folders, and file names fill it from all other folders. A
 * warning is printed for each defined resource that got no entry, and write saves the two XML
 * files at the end.
 */
import java.io.File;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Build step: writes values/public.xml (and ids.xml) into a copy of res/ so that aapt gives every
 * resource the number that the committed R.java holds. Only resources that res/ defines are listed,
 * ids excepted: every id of R.java is declared.
 * Usage: java tools/PublicXml.java path/to/R.java resDir
 */
public class PublicXml {

	public static void main(String[] args) throws Exception {
		String r = Files.readString(new File(args[0]).toPath());
		File res = new File(args[1]);
		Map<String, String> defined = new HashMap<String, String>(); // "type/name" -> name as written
		for (File dir : res.listFiles()) {
			// The folder qualifier after the first dash is dropped, so drawable-hdpi and drawable
			// both give type drawable and a name defined in several folders keeps one key.
			String type = dir.getName().split("-")[0];
			for (File f : dir.listFiles()) {
				if (type.equals("values")) {
					readValues(f, defined);
				} else {
					// Strips the last extension and a ".9" just before it, e.g. "btn.9.png" gives
					// "btn" and "main.xml" gives "main".
					String name = f.getName().replaceAll("(\\.9)?\\.[^.]+$", "");
					defined.put(type + "/" + name, name);
				}
			}
		}
		StringBuilder pub = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
		StringBuilder ids = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
		// Group 1 is the inner class name, used as the resource type, and group 2 is its body up
		// to the first closing brace.
		Matcher cls = Pattern.compile("class (\\w+) \\{([^}]*)\\}").matcher(r);
		TreeSet<String> used = new TreeSet<String>();
		while (cls.find()) {
			String type = cls.group(1);
			// Only int fields with a hex value match; group 1 is the field name and group 2 is the
			// number copied into the id attribute.
			Matcher m = Pattern.compile("int (\\w+)\\s*=\\s*(0x[0-9a-fA-F]+)").matcher(cls.group(2));
			while (m.find()) {
				String name = m.group(1);
				if (type.equals("id")) {
					ids.append("\t<item type=\"id\" name=\"").append(name).append("\"/>\n");
				} else {
					name = defined.get(type + "/" + name);
					if (name == null) {
						// Falls back to the field name with every underscore turned into a dot, so
						// R field Theme_App finds a resource defined as "Theme.App"; public.xml
						// then gets the dotted name as written in res.
						name = defined.get(type + "/" + m.group(1).replace('_', '.'));
					}
					// A constant with no definition in res gets no public entry and is not marked
					// used.
					if (name == null) {
						continue;
					}
				}
				// Records the type with the name as written, the same form the check below builds
				// from each map key.
				used.add(type + "/" + name);
				pub.append("\t<public type=\"").append(type).append("\" name=\"").append(name)
						.append("\" id=\"").append(m.group(2)).append("\"/>\n");
			}
		}
		for (String key : defined.keySet()) {
			// Rebuilds "type/written name" from each key to see whether an entry was written for
			// it; a miss only prints a warning and does not stop the build.
			if (!used.contains(key.split("/")[0] + "/" + defined.get(key))) {
				System.err.println("PublicXml: " + key + " is not in R.java and gets a new number");
			}
		}
		// Makes sure values exists even when res had no values folder, so both files can be
		// written.
		new File(res, "values").mkdirs();
		write(new File(res, "values/public.xml"), pub.append("</resources>\n"));
		write(new File(res, "values/ids.xml"), ids.append("</resources>\n"));
	}

	/**
	 * Tags whose resource type differs from the tag name: both array tags map to array, and the
	 * null value marks declare-styleable, whose attr children are collected instead of the element
	 * itself.
	 */
	private static final Map<String, String> TAGS = new LinkedHashMap<String, String>();
	static {
		TAGS.put("string-array", "array");
		TAGS.put("integer-array", "array");
		TAGS.put("declare-styleable", null);
	}

	private static void readValues(File f, Map<String, String> defined) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f).getDocumentElement();
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element)) {
				continue;
			}
			Element e = (Element) n;
			// A tag not in TAGS, such as string or color, is its own type.
			String type = TAGS.containsKey(e.getTagName()) ? TAGS.get(e.getTagName()) : e.getTagName();
			if (type == null) {
				for (Node a = e.getFirstChild(); a != null; a = a.getNextSibling()) {
					if (a instanceof Element && ((Element) a).getTagName().equals("attr")) {
						String name = ((Element) a).getAttribute("name");
						defined.put("attr/" + name, name);
					}
				}
				continue;
			}
			if (type.equals("item")) {
				// An item element takes its resource type from its type attribute.
				type = e.getAttribute("type");
			}
			String name = e.getAttribute("name");
			defined.put(type + "/" + name, name);
		}
	}

	/**
	 * Replaces any earlier content of the file with the text, written as UTF-8.
	 */
	private static void write(File f, CharSequence text) throws Exception {
		PrintWriter w = new PrintWriter(f, StandardCharsets.UTF_8);
		w.print(text);
		w.close();
	}
}
