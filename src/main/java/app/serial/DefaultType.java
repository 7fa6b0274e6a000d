package app.serial;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import v0.w_2;

/**
 * Annotation holding a single type, which defaults to {@link w_2}.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface DefaultType
{
    /**
     * Type to use; {@link w_2} unless set.
     */
    public Class value() default w_2.class;
}
