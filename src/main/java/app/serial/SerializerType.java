package app.serial;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotation naming the serializer class for the annotated element.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface SerializerType
{
    /**
     * This has no default, so every use must name a class.
     */
    public Class value();
}
