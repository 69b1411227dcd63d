/*
 * Stand-in for the maker's IDE component annotations, which describe components to its editor.
 */
package galaxy.ide.tech.cpt;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Component {
	String label();
	String style();
	String type();
	String comment() default "";
	String author() default "";
	String date();
}
