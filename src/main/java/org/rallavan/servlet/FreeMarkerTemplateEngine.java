/*
 * Renders a named template from the class path with the given model into the reply. The content
 * type is set to text/html before any output, the template writes through a writer over the
 * Responder, and the writer is flushed at the end.
 */
package org.rallavan.servlet;

import freemarker.template.Configuration;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import org.rallavan.interfaces.TemplateEngine;
import org.rallavan.server.tda.writers.BackwardsCompatibleBlockingWriter;
import org.rallavan.servlet.tda.Responder;

/**
 * Renders FreeMarker templates found at the root of the class path as HTML replies.
 */
public class FreeMarkerTemplateEngine implements TemplateEngine {
	private final Configuration cfg = new Configuration(Configuration.VERSION_2_3_32);

	public FreeMarkerTemplateEngine() {
		// With "/", a name such as "index.ftl" is looked up as "/index.ftl" on the class path.
		cfg.setClassForTemplateLoading(FreeMarkerTemplateEngine.class, "/");
		cfg.setDefaultEncoding("UTF-8");
	}

	@Override
	public void sendResource(Responder resp, String name, Map<String, Object> model) throws IOException, TemplateException {
		resp.setContentType("text/html");
		Writer w = new BackwardsCompatibleBlockingWriter(resp);
		// A missing template throws IOException and a template error throws TemplateException;
		// both propagate to the caller.
		cfg.getTemplate(name).process(model, w);
		// Pushes any output the writer still holds to the responder before returning.
		w.flush();
	}
}
