package com.treestar.lib.xml;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Stand-in of the host's XML element: a working element with a name, ordered attributes,
 * child elements and text. {@link #toString()} gives the element as XML text.
 */
public class SElement {

	private String fName;
	private final Map<String, String> fAttributes = new LinkedHashMap<>();
	private final List<SElement> fChildren = new ArrayList<>();
	private final StringBuilder fText = new StringBuilder();
	private SElement fParent;

	/**
	 * Makes an empty element with the given name.
	 */
	public SElement(String name) {
		fName = name;
	}

	/**
	 * Makes a copy of the given element (attributes, text and children, deep).
	 */
	public SElement(SElement other) {
		fName = other.fName;
		fAttributes.putAll(other.fAttributes);
		fText.append(other.fText);
		for (SElement c : other.fChildren) {
			addContent(new SElement(c));
		}
	}

	/**
	 * Returns the element name.
	 */
	public String getName() {
		return fName;
	}

	/**
	 * Renames the element.
	 */
	public void setName(String name) {
		fName = name;
	}

	/**
	 * Adds a child element (detached from a former parent first).
	 */
	public void addContent(SElement child) {
		if (child == null) {
			return;
		}
		if (child.fParent != null) {
			child.fParent.fChildren.remove(child);
		}
		child.fParent = this;
		fChildren.add(child);
	}

	/**
	 * Appends text content.
	 */
	public void addContent(String text) {
		if (text != null) {
			fText.append(text);
		}
	}

	/**
	 * Replaces the first child with the same name, or adds the child.
	 */
	public void addOrReplace(SElement child) {
		SElement old = getChild(child.getName());
		if (old == null) {
			addContent(child);
			return;
		}
		int i = fChildren.indexOf(old);
		old.fParent = null;
		if (child.fParent != null) {
			child.fParent.fChildren.remove(child);
		}
		child.fParent = this;
		fChildren.set(i, child);
	}

	/**
	 * Removes all attributes.
	 */
	public void clearAttributes() {
		fAttributes.clear();
	}

	/**
	 * Copies all attributes of the other element into this one.
	 */
	public void copyAttributes(SElement other) {
		fAttributes.putAll(other.fAttributes);
	}

	/**
	 * Returns the first element with the given name in this element's subtree (breadth first), this
	 * element excluded, or null.
	 */
	public SElement findAnyChildWithName(String name) {
		List<SElement> level = new ArrayList<>(fChildren);
		while (!level.isEmpty()) {
			List<SElement> next = new ArrayList<>();
			for (SElement e : level) {
				if (e.fName.equals(name)) {
					return e;
				}
				next.addAll(e.fChildren);
			}
			level = next;
		}
		return null;
	}

	/**
	 * Returns the attribute value, or null.
	 */
	public String getAttribute(String name) {
		return fAttributes.get(name);
	}

	/**
	 * Tells whether the attribute is set.
	 */
	public boolean hasAttribute(String name) {
		return fAttributes.containsKey(name);
	}

	/**
	 * Sets an attribute (a null value removes it).
	 */
	public void setAttribute(String name, String value) {
		if (value == null) {
			fAttributes.remove(name);
		} else {
			fAttributes.put(name, value);
		}
	}

	/**
	 * Returns the string attribute, or "" when missing.
	 */
	public String getString(String name) {
		return getString(name, "");
	}

	/**
	 * Returns the string attribute, or the default when missing.
	 */
	public String getString(String name, String def) {
		String v = fAttributes.get(name);
		return v == null ? def : v;
	}

	/**
	 * Sets a string attribute.
	 */
	public void setString(String name, String value) {
		setAttribute(name, value);
	}

	/**
	 * Returns the boolean attribute, false when missing.
	 */
	public boolean getBool(String name) {
		return getBool(name, false);
	}

	/**
	 * Returns the boolean attribute, or the default when missing.
	 */
	public boolean getBool(String name, boolean def) {
		String v = fAttributes.get(name);
		return v == null ? def : Boolean.parseBoolean(v.trim()) || "1".equals(v.trim());
	}

	/**
	 * Sets a boolean attribute.
	 */
	public void setBool(String name, boolean value) {
		setAttribute(name, String.valueOf(value));
	}

	/**
	 * Returns the int attribute, 0 when missing.
	 */
	public int getInt(String name) {
		return getInt(name, 0);
	}

	/**
	 * Returns the int attribute, or the default when missing or not a number.
	 */
	public int getInt(String name, int def) {
		try {
			String v = fAttributes.get(name);
			return v == null ? def : (int) Double.parseDouble(v.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/**
	 * Sets an int attribute.
	 */
	public void setInt(String name, int value) {
		setAttribute(name, String.valueOf(value));
	}

	/**
	 * Returns the long attribute (also one written as a double), or the default.
	 */
	public long getLong(String name, long def) {
		try {
			String v = fAttributes.get(name);
			return v == null ? def : new java.math.BigDecimal(v.trim()).longValue();
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/**
	 * Sets a long attribute.
	 */
	public void setLong(String name, long value) {
		setAttribute(name, String.valueOf(value));
	}

	/**
	 * Returns the double attribute, 0 when missing.
	 */
	public double getDouble(String name) {
		return getDouble(name, 0);
	}

	/**
	 * Returns the double attribute, or the default when missing or not a number.
	 */
	public double getDouble(String name, double def) {
		try {
			String v = fAttributes.get(name);
			return v == null ? def : Double.parseDouble(v.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/**
	 * Sets a double attribute.
	 */
	public void setDouble(String name, double value) {
		setAttribute(name, String.valueOf(value));
	}

	/**
	 * Returns the float attribute, or the default.
	 */
	public float getFloat(String name, float def) {
		return (float) getDouble(name, def);
	}

	/**
	 * Sets a float attribute.
	 */
	public void setFloat(String name, float value) {
		setAttribute(name, String.valueOf(value));
	}

	/**
	 * Returns the first child element, or null.
	 */
	public SElement getChild() {
		return fChildren.isEmpty() ? null : fChildren.get(0);
	}

	/**
	 * Returns the first child element with the name, or null.
	 */
	public SElement getChild(String name) {
		for (SElement c : fChildren) {
			if (c.fName.equals(name)) {
				return c;
			}
		}
		return null;
	}

	/**
	 * Returns a copy of the list of child elements.
	 */
	public List<SElement> getChildren() {
		return new ArrayList<>(fChildren);
	}

	/**
	 * Returns the child elements with the name.
	 */
	public List<SElement> getChildren(String name) {
		List<SElement> list = new ArrayList<>();
		for (SElement c : fChildren) {
			if (c.fName.equals(name)) {
				list.add(c);
			}
		}
		return list;
	}

	/**
	 * Returns the parent element, or null.
	 */
	public SElement getParentSElement() {
		return fParent;
	}

	/**
	 * Returns the text content.
	 */
	public String getText() {
		return fText.toString();
	}

	/**
	 * Replaces the text content.
	 */
	public void setText(String text) {
		fText.setLength(0);
		addContent(text);
	}

	/**
	 * Removes the child element; returns whether it was a child.
	 */
	public boolean remove(SElement child) {
		return removeContent(child);
	}

	/**
	 * Removes the child element; returns whether it was a child.
	 */
	public boolean removeContent(SElement child) {
		boolean removed = fChildren.remove(child);
		if (removed) {
			child.fParent = null;
		}
		return removed;
	}

	/**
	 * Removes the first child with the name; returns whether one was removed.
	 */
	public boolean removeChild(String name) {
		SElement c = getChild(name);
		return c != null && removeContent(c);
	}

	/**
	 * Returns the element as XML text.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		write(sb, 0);
		return sb.toString();
	}

	private void write(StringBuilder sb, int depth) {
		for (int i = 0; i < depth; i++) {
			sb.append('\t');
		}
		sb.append('<').append(fName);
		for (Map.Entry<String, String> a : fAttributes.entrySet()) {
			sb.append(' ').append(a.getKey()).append("=\"").append(escape(a.getValue())).append('"');
		}
		if (fChildren.isEmpty() && fText.length() == 0) {
			sb.append(" />\n");
			return;
		}
		sb.append('>').append(escape(fText.toString()));
		if (!fChildren.isEmpty()) {
			sb.append('\n');
			for (SElement c : fChildren) {
				c.write(sb, depth + 1);
			}
			for (int i = 0; i < depth; i++) {
				sb.append('\t');
			}
		}
		sb.append("</").append(fName).append(">\n");
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * Parses XML text into an element (names keep their prefixes; no namespace processing).
	 */
	public static SElement parse(String xml) {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(false);
			Document doc = f.newDocumentBuilder().parse(new InputSource(new StringReader(xml.trim())));
			return fromDom(doc.getDocumentElement());
		} catch (Exception e) {
			throw new IllegalArgumentException("Not XML: " + e.getMessage(), e);
		}
	}

	/**
	 * Parses an XML file into an element.
	 */
	public static SElement parse(File file) {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(false);
			return fromDom(f.newDocumentBuilder().parse(file).getDocumentElement());
		} catch (Exception e) {
			throw new IllegalArgumentException("Not XML: " + file + ": " + e.getMessage(), e);
		}
	}

	private static SElement fromDom(Element el) {
		SElement e = new SElement(el.getTagName());
		NamedNodeMap atts = el.getAttributes();
		for (int i = 0; i < atts.getLength(); i++) {
			Node a = atts.item(i);
			e.setAttribute(a.getNodeName(), a.getNodeValue());
		}
		NodeList nodes = el.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node n = nodes.item(i);
			if (n instanceof Element) {
				e.addContent(fromDom((Element) n));
			} else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
				String t = n.getNodeValue();
				if (!t.trim().isEmpty()) {
					e.addContent(t.trim());
				}
			}
		}
		return e;
	}
}
