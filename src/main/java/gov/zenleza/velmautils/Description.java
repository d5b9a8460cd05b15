/*
 * Declares an annotation for fields and methods, kept at runtime so reflection can read its text.
 */
package gov.zenleza.velmautils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Describes a configurable member for its readers. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD, ElementType.METHOD })
public @interface Description {
	// Has no default, so each use must supply the text, one or more strings.
	String[] value();
}
