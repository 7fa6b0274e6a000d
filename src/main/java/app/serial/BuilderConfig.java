package app.serial;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotation configuring a builder class: the name of its build method
 * and the prefix of its "with" methods.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface BuilderConfig
{
	/**
	 * Name of the method to call on the builder to create the instance;
	 * "build" unless set.
	 */
	String buildMethodName() default "build";

	/**
	 * Prefix of the builder's "with" methods; "with" unless set.
	 */
	String withPrefix() default "with";

    /**
     * Holds the two builder names, taken from a BuilderConfig or given directly.
     */
    public static class BuilderNames
    {
        public final String withPrefix;
        public final String buildMethodName;

        public BuilderNames(BuilderConfig config) {
            this(config.buildMethodName(), config.withPrefix());
        }
        
        /**
         * The build method name comes first, then the prefix; the other constructor passes them in
         * this order.
         */
        public BuilderNames(String buildMethod, String withPrefix) {
        	buildMethodName = buildMethod;
            this.withPrefix = withPrefix;
        }
    }
}
