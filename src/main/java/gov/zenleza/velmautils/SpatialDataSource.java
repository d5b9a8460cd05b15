package gov.zenleza.velmautils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a per-cell accessor, taking (int iCell) or (int iCell, int iLayer), as a named source
 * that spatial data writers can map.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SpatialDataSource {
	String name();
}
