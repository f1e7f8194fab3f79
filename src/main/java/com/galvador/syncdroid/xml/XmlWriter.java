package com.galvador.syncdroid.xml;

import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * An XmlSerializer that writes text and attribute values as given: its callers escape them.
 * Namespaces are not supported. With the indent-output feature each tag starts a new line.
 */
public class XmlWriter implements XmlSerializer {

	private static final String INDENT = "http://xmlpull.org/v1/doc/features.html#indent-output";

	private Writer writer;
	private boolean indent = false;
	private boolean tagOpen = false;
	private boolean childEnded = false;
	private int depth = 0;
	private String name = null;

	public void setFeature(String name, boolean state) {
		if (INDENT.equals(name)) {
			indent = state;
		}
	}

	public boolean getFeature(String name) {
		return INDENT.equals(name) && indent;
	}

	public void setProperty(String name, Object value) {
		throw new IllegalStateException("unsupported property " + name);
	}

	public Object getProperty(String name) {
		return null;
	}

	public void setOutput(OutputStream os, String encoding) throws IOException {
		setOutput(new OutputStreamWriter(os, encoding == null ? "UTF-8" : encoding));
	}

	public void setOutput(Writer writer) {
		this.writer = writer;
	}

	public void startDocument(String encoding, Boolean standalone) throws IOException {
		writer.write("<?xml version='1.0' encoding='" + (encoding == null ? "UTF-8" : encoding) + "'"
				+ (standalone == null ? "" : " standalone='" + (standalone ? "yes" : "no") + "'") + " ?>");
	}

	public void endDocument() throws IOException {
		while (depth > 0) {
			endTag(null, name);
		}
		flush();
	}

	public void setPrefix(String prefix, String namespace) {
	}

	public String getPrefix(String namespace, boolean generatePrefix) {
		return null;
	}

	public int getDepth() {
		return depth;
	}

	public String getNamespace() {
		return null;
	}

	public String getName() {
		return name;
	}

	public XmlSerializer startTag(String namespace, String name) throws IOException {
		closeStartTag();
		newLine(depth);
		writer.write("<" + name);
		tagOpen = true;
		childEnded = false;
		depth++;
		this.name = name;
		return this;
	}

	public XmlSerializer attribute(String namespace, String name, String value) throws IOException {
		writer.write(" " + name + "=\"" + value + "\"");
		return this;
	}

	public XmlSerializer endTag(String namespace, String name) throws IOException {
		depth--;
		if (tagOpen) {
			writer.write(" />");
			tagOpen = false;
		} else {
			if (childEnded) {
				newLine(depth);
			}
			writer.write("</" + name + ">");
		}
		childEnded = true;
		return this;
	}

	public XmlSerializer text(String text) throws IOException {
		closeStartTag();
		childEnded = false;
		writer.write(text);
		return this;
	}

	public XmlSerializer text(char[] buf, int start, int len) throws IOException {
		return text(new String(buf, start, len));
	}

	public void cdsect(String text) throws IOException {
		text("<![CDATA[" + text + "]]>");
	}

	public void entityRef(String name) throws IOException {
		text("&" + name + ";");
	}

	public void processingInstruction(String text) throws IOException {
		text("<?" + text + "?>");
	}

	public void comment(String text) throws IOException {
		text("<!--" + text + "-->");
	}

	public void docdecl(String text) throws IOException {
		text("<!DOCTYPE" + text + ">");
	}

	public void ignorableWhitespace(String text) throws IOException {
		text(text);
	}

	public void flush() throws IOException {
		closeStartTag();
		writer.flush();
	}

	private void closeStartTag() throws IOException {
		if (tagOpen) {
			writer.write(">");
			tagOpen = false;
		}
	}

	private void newLine(int level) throws IOException {
		if (indent) {
			writer.write("\n");
			for (int i = 0; i < level; i++) {
				writer.write("  ");
			}
		}
	}
}
