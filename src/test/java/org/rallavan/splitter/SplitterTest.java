/*
 * Checks the web splitter on one HTML page, read once from a folder and once from a zip. Each
 * element with an id 'flas-card-X' or 'flas-item-X' becomes its own html and json entry under
 * cards/ or items/, and 'flas-content-', 'flas-image-' and 'flas-style-' ids become fields.
 * Problems go to the error callback and the split carries on.
 */
package org.rallavan.splitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.pelmeren.utils.FileUtils;

public class SplitterTest {
	/**
	 * The page holds card main with a title, an image, escaped text and a nested item row with a
	 * style field. It also holds a content field outside any card and card dup declaring field f
	 * twice.
	 */
	private static final String HTML = "<html><body>"
		+ "<div id='flas-card-main'><h1 id='flas-content-title'>Title</h1><img id='flas-content-pic' src='a.png'><p>a &lt;b&gt; &amp; c</p>"
		+ "<div id='flas-item-row'><span id='flas-style-hl'>é</span></div></div>"
		+ "<p id='flas-content-stray'>s</p>"
		+ "<div id='flas-card-dup'><b id='flas-content-f'>1</b><i id='flas-content-f'>2</i></div>"
		+ "</body></html>";
	private final List<String> errors = new ArrayList<>();
	/**
	 * Each reported problem is logged as 'file: message', so the test can compare all of them at
	 * once.
	 */
	private final Splitter splitter = new Splitter(e -> errors.add(e.file + ": " + e.message));

	@Test
	public void aFolderIsSplitIntoCardsAndItemsWithTheirFields() throws Exception {
		File web = Files.createTempDirectory("web").toFile();
		new File(web, "css").mkdir();
		Files.write(new File(web, "index.html").toPath(), HTML.getBytes(StandardCharsets.UTF_8));
		Files.write(new File(web, "css/style.css").toPath(), "p {}".getBytes(StandardCharsets.UTF_8));

		SplitMetaData smd = splitter.split(web);

		// A TreeMap sorts entries by name, making the expected listing independent of zip order.
		Map<String, String> entries = new TreeMap<>();
		try (ZipInputStream zis = smd.processedZip()) {
			ZipEntry ze;
			while ((ze = zis.getNextEntry()) != null)
				entries.put(ze.getName(), new String(FileUtils.readAllStream(zis), StandardCharsets.UTF_8));
		}
		// The css file passes through unchanged beside the split cards and items; index.html
		// itself is not in the output.
		assertEquals("[cards/dup.html, cards/dup.json, cards/main.html, cards/main.json, css/style.css, items/row.html, items/row.json]", entries.keySet().toString());
		assertEquals("p {}", entries.get("css/style.css"));
		// A content field keeps its tag but loses its text, and its id becomes data-flas-content.
		assertTrue(entries.get("cards/main.html"), entries.get("cards/main.html").contains("<h1 data-flas-content=\"title\"></h1>"));
		assertTrue(entries.get("cards/main.html").contains("<p>a &lt;b&gt; &amp; c</p>"));
		// An image field is wrapped in a span of class flas-image-parent.
		assertTrue(entries.get("cards/main.html").contains("<span class=\"flas-image-parent\"><img src=\"a.png\" data-flas-image=\"pic\"></span>"));
		assertEquals("{\"hl\":\"style\"}", entries.get("items/row.json"));
		// getLength counts bytes: the row html holds 'é', which is two bytes in UTF-8, so a
		// character count would differ.
		assertEquals(entries.get("items/row.html").getBytes(StandardCharsets.UTF_8).length, smd.getLength("items/row.html"));

		CardData main = smd.forCard("main");
		assertEquals(CardType.CARD, main.type());
		assertEquals("{pic=IMAGE, title=CONTENT}", main.fields().toString());
		assertEquals(CardType.ITEM, smd.forCard("row").type());
		// Errors arrive in document order; the stray field and the second f are reported, and the
		// split still completes.
		assertEquals("[index.html: field declaration not in card or item: stray, index.html: duplicate field in 'cards/dup': f]", errors.toString());
	}

	/**
	 * The test passes only if NoMetaDataException is thrown, as expected from the last line.
	 */
	@Test(expected = NoMetaDataException.class)
	public void aZipIsSplitAndAnUnknownCardHasNoMetaData() throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream zos = new ZipOutputStream(zip)) {
			zos.putNextEntry(new ZipEntry("index.html"));
			zos.write(HTML.getBytes(StandardCharsets.UTF_8));
		}
		// The processed zip goes to an output stream that is not read here; only the metadata is
		// checked.
		SplitMetaData smd = splitter.split(new ByteArrayOutputStream(), new ByteArrayInputStream(zip.toByteArray()));
		// The duplicate f is kept once, as a CONTENT field.
		assertEquals("{f=CONTENT}", smd.forCard("dup").fields().toString());
		// A card name that was never split has no metadata.
		smd.forCard("nothere");
	}
}
