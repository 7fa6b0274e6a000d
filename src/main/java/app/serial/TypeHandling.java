package app.serial;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.KeyDeserializer;
import com.fasterxml.jackson.databind.util.Converter;

/**
 * Annotation holding handler classes and type overrides for the annotated
 * element. Handler members default to placeholder classes, type overrides
 * default to {@code Void.class}.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface TypeHandling
{
    /**
     * Handler class for the value itself.
     */
    public Class using() default JsonDeserializer.None.class;

    /**
     * Handler class for keys.
     */
    public Class keyUsing() default KeyDeserializer.None.class;

    /**
     * Handler class for content values.
     */
              public Class contentUsing() default JsonDeserializer.None.class;

                   /**
                    * Converter class for content values.
                    */
               public Class contentConverter() default Converter.None.class;

    /**
     * Converter class for the value itself.
     */
                    public Class converter() default Converter.None.class;

    /**
     * Override of the value type.
     */
    public Class as() default Void.class;

    /**
     * Override of the key type.
     */
                    public Class keyAs() default Void.class;

                    /**
                     * Override of the content type.
                     */
                    public Class contentAs() default Void.class;

                    /**
                     * Builder class to use for the annotated type.
                     */
                    public Class builder() default Void.class;
                }
