// Stand-in for the host engine's annotation, which this project does not hold.
package io.toro.gloop.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Describes a service's parameter or output for the host engine.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface GloopParameter {

    String name() default "";

    String value() default "";

    String[] choices() default {};

    String defaultValue() default "";

    boolean allowNull() default true;
}
