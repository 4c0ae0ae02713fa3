/*
 * Walks the body of a parsed HTML page and cuts each element whose id starts with "flas-card-" or
 * "flas-item-" into its own cards/ or items/ HTML entry in the zip, plus a JSON entry mapping
 * field names to field types. Field ids (content, style, punnet, container) are stripped, recorded
 * in the nearest enclosing card or item's metadata and replaced by a data-flas-<type> attribute.
 * Children of content, punnet and container fields are moved into queued fragments that split
 * walks afterwards with that same metadata. Problems go to the error handler instead of being
 * thrown.
 */
package org.rallavan.splitter;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.parser.Tag;
import org.rallavan.splitter.Splitter.SplitterError;

public class JsoupSplitter {
	/**
	 * Pairs a detached fragment with the card or item metadata that its field declarations must
	 * bind to.
	 */
	public class Todo {
		LocalMetaData lmd;
		Element elt;
	
		public Todo(LocalMetaData lmd, Element elt) {
			this.lmd = lmd;
			this.elt = elt;
		}
	}

	private final Consumer<SplitterError> errorHandler;
	private final ConcreteMetaData smd;
	private final ZipOutputStream zos;
	private String fileName;
	/**
	 * Recreated by each split call; recsplit appends and split drains from the front, so fragments
	 * found inside queued fragments are processed too.
	 */
	private List<Todo> todo;

	public JsoupSplitter(Consumer<SplitterError> errorHandler, SplitMetaData smd, ZipOutputStream zos) {
		this.errorHandler = errorHandler;
		// The cast requires the caller to pass a ConcreteMetaData; anything else fails here with
		// ClassCastException.
		this.smd = (ConcreteMetaData) smd;
		this.zos = zos;
	}

	public void split(String fileName, Element body) {
		this.fileName = fileName;
		todo = new ArrayList<Todo>();
		// Null metadata at the top means any field declared outside a card or item is rejected by
		// bindIt.
		recsplit(body, null, "");
		while (!todo.isEmpty()) {
			Todo hd = todo.remove(0);
			recsplit(hd.elt, hd.lmd, "");
		}
	}
	
	/**
	 * md is the metadata fields bind to and fileLabel the card or item path used in
	 * duplicate-field messages.
	 */
	private void recsplit(Element elt, LocalMetaData md, String fileLabel) {
		for (int i=0;i<elt.children().size();i++) {
			LocalMetaData lmd = md;
			Element c = elt.child(i);
			try {
				if (c.hasAttr("id")) {
					// Captured before the id is removed, so error messages show the opening tag as
					// written, e.g. <div id="flas-card-x">.
					String etext = captureText(c);
					String id = c.attr("id");
					c.removeAttr("id");
					String saveAs = null;
					if (id.startsWith("flas-card-")) {
						// For example "flas-card-login" becomes "cards/login", which later yields
						// cards/login.html and cards/login.json.
						saveAs = id.replace("flas-card-", "cards/");
						lmd = new LocalMetaData();
					} else if (id.startsWith("flas-item-")) {
						saveAs = id.replace("flas-item-", "items/");
						lmd = new LocalMetaData();
					} else if (id.startsWith("flas-content-")) {
						String pid = id.replace("flas-content-", "");
						String type;
						if (c.tagName().equalsIgnoreCase("img")) {
							// Wrapping puts the span at the img's old index, so the child count is
							// unchanged and the loop moves on to the next sibling.
							Element ps = new Element(Tag.valueOf("span"), c.baseUri());
							ps.attr("class", "flas-image-parent");
							int k = c.siblingIndex();
							c.parent().insertChildren(k, Arrays.asList(ps));
							c.remove();
							ps.appendChild(c);
							type = "image";
						} else if (c.tagName().equalsIgnoreCase("a"))
							type = "link";
						else
							type = "content";
						// A rejected field is skipped entirely, so nothing nested inside it is
						// walked.
						if (!bindIt(fileName, md, fileLabel, c, etext, pid, type))
							continue;
						addTodo(todo, c, md);
					} else if (id.startsWith("flas-style-")) {
						String pid = id.replace("flas-style-", "");
						if (!bindIt(fileName, md, fileLabel, c, etext, pid, "style"))
							continue;
					} else if (id.startsWith("flas-punnet-")) {
						String pid = id.replace("flas-punnet-", "");
						if (!bindIt(fileName, md, fileLabel, c, etext, pid, "punnet"))
							continue;
						addTodo(todo, c, md);
					} else if (id.startsWith("flas-container-")) {
						String pid = id.replace("flas-container-", "");
						if (!bindIt(fileName, md, fileLabel, c, etext, pid, "container"))
							continue;
						addTodo(todo, c, md);
					}
					// Because queued field contents were already moved out, the card's HTML keeps
					// only the empty field element.
					recsplit(c, lmd, saveAs!=null?saveAs:fileLabel);
					if (saveAs != null) {
						// Saved after recursing, so a nested card is written before its enclosing
						// one and still appears inside that card's HTML.
						save(fileName, saveAs + ".html", getWholeText(c), "");
						save(fileName, saveAs + ".json", lmd.toJSON(), "");
					}
				} else
					recsplit(c, lmd, fileLabel);
			} catch (JSONException ex) {
				errorHandler.accept(new SplitterError(fileName, "error in JSON", ex.getMessage()));
			}
		}
	}

	/**
	 * Moves every child node of c into a new frag element, leaving c empty; an element with no
	 * children queues nothing.
	 */
	private void addTodo(List<Todo> todo, Element c, LocalMetaData lmd) {
		Element frag = new Element(Tag.valueOf("frag"), c.baseUri());
		while (c.childNodeSize() > 0) {
			Node child = c.childNode(0);
			child.remove();
			frag.appendChild(child);
		}
		if (frag.childNodeSize() > 0)
			todo.add(new Todo(lmd, frag));
	}

	private boolean bindIt(String fileName, LocalMetaData md, String fileLabel, Element c, String etext, String pid, String type) throws JSONException {
		if (md == null) {
			errorHandler.accept(new SplitterError(fileName, "field declaration not in card or item: " +  pid, etext));
			return false;
		}
		// Duplicates are only detected within one card or item's metadata.
		if (md.has(pid)) {
			errorHandler.accept(new SplitterError(fileName, "duplicate field in '" + fileLabel + "': " + pid, etext));
			return false;
		}
		md.set(pid, type);
		// For example pid "title" with type "content" adds data-flas-content="title".
		c.attr("data-flas-" + type, pid);
		return true;
	}

	private static String captureText(Element c) {
		return captureTextElts(c)[0];
	}

	/**
	 * Returns the opening and closing tag of an element with its children stripped, split at the
	 * last "</"; a void element like img has no closing tag, so the second part is empty.
	 */
	private static String[] captureTextElts(Element c) {
		Element cln = c.clone();
		while (cln.childNodeSize() > 0) {
			cln.childNode(0).remove();
		}
		String ret = cln.toString();
		int idx = ret.lastIndexOf("</");
		if (idx == -1)
			return new String[]{ret, ""};
		else
			return new String[]{ret.substring(0, idx), ret.substring(idx)};
	}
	
	public static String getWholeText(Element cell) {
		StringBuilder textBuilder = new StringBuilder();
	    getWholeText(textBuilder, cell);
	    
	    return textBuilder.toString();
	}
	
	/**
	 * Rebuilds the HTML by wrapping escaped text and recursively rebuilt child elements in the
	 * element's own opening and closing tags.
	 */
	public static void getWholeText(StringBuilder textBuilder, Element cell) {
		String[] me = captureTextElts(cell);
		textBuilder.append(me[0]);
		for (Node node : cell.childNodes()) {
			if (node instanceof TextNode)
				textBuilder.append(Entities.escape(((TextNode)node).getWholeText()));
			else if (node instanceof Element)
				getWholeText(textBuilder, (Element) node);
			else
				// Any other kind of node: if you don't append this, it quietly disappears
				textBuilder.append(node.outerHtml());
		}
		textBuilder.append(me[1]);
	}

	/**
	 * errors is a JSON array read as alternating message and text pairs, each pair reported
	 * against name.
	 */
	public void save(String processing, String name, String content, String errors) {
		try {
			if (errors != null && errors.length() > 0) {
				JSONArray ja = new JSONArray(errors);
				if (ja.length() > 0) {
					for (int i=0;i<ja.length();i+=2) {
						this.errorHandler.accept(new SplitterError(name, ja.getString(i), ja.getString(i+1)));
					}
				}
			}
			if (name.endsWith(".json")) {
				JSONObject json = new JSONObject(content);
				// For "cards/login.json" the label is "cards/login", idx is 5, the type is CARD
				// and cardName is "login".
				String label = name.replaceFirst("\\.json", "");
				int idx = label.indexOf("/");
				// the directory name without its trailing "s" gives the card type
				CardType cardType = CardType.valueOf(label.substring(0, idx-1).toUpperCase());
				String cardName = label.substring(idx+1);
				// A duplicate is reported but still added.
				if (smd.has(cardName))
					errorHandler.accept(new SplitterError(processing, "duplicate entry name " + cardName, null));
				Map<String, FieldType> entries = new TreeMap<String, FieldType>();
				Iterator<String> keys = json.keys();
				while (keys.hasNext()) {
					String k = keys.next();
					entries.put(k, FieldType.valueOf(json.getString(k).toUpperCase()));
				}
				smd.add(cardType, cardName, entries);
			}
			ZipEntry ze = new ZipEntry(name);
			byte[] bytes = content.getBytes(Charset.forName("UTF-8"));
			ze.setSize(bytes.length);
			smd.setLength(name, bytes.length);
			// putNextEntry closes any entry still open; the last one is closed by the caller.
			this.zos.putNextEntry(ze);
			this.zos.write(bytes);
		} catch (IOException | JSONException e) {
			errorHandler.accept(new SplitterError(name, e.getMessage(), ""));
		}
	}
}
