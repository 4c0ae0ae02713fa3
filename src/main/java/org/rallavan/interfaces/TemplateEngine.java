package org.rallavan.interfaces;

import freemarker.template.TemplateException;

import java.io.IOException;
import java.util.Map;

import org.rallavan.servlet.tda.Responder;

/**
 * Renders a named template with a model as the body of a reply.
 */
public interface TemplateEngine {
	void sendResource(Responder resp, String name, Map<String, Object> model) throws IOException, TemplateException;
}
