package host.anzo.core.webserver.engine;

import java.util.Map;

import org.thymeleaf.context.Context;
import org.thymeleaf.templatemode.TemplateMode;
import org.thymeleaf.templateresolver.ClassLoaderTemplateResolver;

import spark.ModelAndView;
import spark.TemplateEngine;

/**
 * Renders Thymeleaf HTML templates from the class path folder "templates/"; a view name "page"
 * reads templates/page.html.
 */
public class ThymeleafTemplateEngine extends TemplateEngine {

	private final org.thymeleaf.TemplateEngine templateEngine = new org.thymeleaf.TemplateEngine();

	public ThymeleafTemplateEngine() {
		ClassLoaderTemplateResolver templateResolver = new ClassLoaderTemplateResolver();
		templateResolver.setPrefix("templates/");
		templateResolver.setSuffix(".html");
		templateResolver.setTemplateMode(TemplateMode.HTML);
		templateResolver.setCharacterEncoding("UTF-8");
		templateEngine.setTemplateResolver(templateResolver);
	}

	/**
	 * The model must be a Map of variable names to values.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public String render(ModelAndView modelAndView) {
		if (!(modelAndView.getModel() instanceof Map<?, ?> model)) {
			throw new IllegalArgumentException("Template model must be a java.util.Map");
		}
		Context context = new Context();
		context.setVariables((Map<String, Object>) model);
		return templateEngine.process(modelAndView.getViewName(), context);
	}
}
