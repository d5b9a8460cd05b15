package gov.zenleza.velmautils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field, or a method taking one String, that takes its value from the configuration
 * property named exactly like the member (see {@link Utils#initializeObjectProperties}).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD, ElementType.METHOD })
public @interface Calibration {
	/** Order in which the member is set; lower first, unspecified members last. */
	int sequence() default Integer.MAX_VALUE;
}
