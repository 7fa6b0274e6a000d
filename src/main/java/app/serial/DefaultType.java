package app.serial;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;

/**
 * Annotation holding a single type, which defaults to {@link PropertyNamingStrategy}.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface DefaultType
{
    /**
     * Type to use; {@link PropertyNamingStrategy} unless set.
     */
    public Class value() default PropertyNamingStrategy.class;
}
