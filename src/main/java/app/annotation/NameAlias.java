package app.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Gives a field or method a name, plus further accepted alternate names.
 */
@Documented
@Target({ElementType.FIELD, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface NameAlias {
    // Primary name; the alternate names are also accepted in addition to this one.
    String value();
    // Defaults to empty, so only the primary name applies unless alternates are given.
    String[] alternate() default {};
}
