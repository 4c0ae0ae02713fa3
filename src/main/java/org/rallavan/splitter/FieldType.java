package org.rallavan.splitter;

/**
 * The kinds of field the splitter binds, from the flas-content-, flas-style-, flas-punnet- and
 * flas-container- ids; a content field on an img is an image and on an a a link.
 */
public enum FieldType {
	CONTENT, IMAGE, LINK, STYLE, PUNNET, CONTAINER
}
