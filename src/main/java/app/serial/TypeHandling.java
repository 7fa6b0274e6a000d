package app.serial;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import v0.k_2;
import v0.o_2;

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
    public Class using() default k_2.a_2.class;

    /**
     * Handler class for keys.
     */
    public Class keyUsing() default o_2.a_2.class;

    /**
     * Handler class for content values.
     */
              public Class contentUsing() default k_2.a_2.class;

                   /**
                    * Converter class for content values.
                    */
               public Class contentConverter() default L0.j_2.a_2.class;

    /**
     * Converter class for the value itself.
     */
                    public Class converter() default L0.j_2.a_2.class;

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
