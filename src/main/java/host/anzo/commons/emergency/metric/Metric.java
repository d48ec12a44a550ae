/*
 * Runtime, indexed marker; with fromParent, only one annotated subclass per superclass is
 * registered.
 */
package host.anzo.commons.emergency.metric;

import org.atteo.classindex.IndexAnnotated;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
@IndexAnnotated
public @interface Metric {

	boolean fromParent() default false;

}
