/*
 * Stand-in for the host platform's annotation: describes a request parameter; the host binds the
 * request key of the same name as the Java parameter.
 */
package kd.bos.openapi.common.custom.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface ApiParam {
    String value();

    boolean required() default false;

    String example() default "";
}
