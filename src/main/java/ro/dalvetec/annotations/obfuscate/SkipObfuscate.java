package ro.dalvetec.annotations.obfuscate;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a type whose names the obfuscator keeps, so the framework can find it by name.
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface SkipObfuscate {
  /**
   * No element has a default, so every use must set all three levels.
   */
  SkipLevel classes();
  SkipLevel fields();
  SkipLevel methods();
}
