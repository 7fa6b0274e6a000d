package app.serial;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotation naming the key deserializer class for the annotated element.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface KeyDeserializerType
{
    /**
     * This has no default, so every use must name a class.
     */
    public Class value();
}
