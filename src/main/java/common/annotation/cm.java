/*
 * Pairs a class with a set of method names; it is used as the element type of CACHEING_CLEAN.cms.
 */
package common.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface cm {
    public Class clazz();       //类
    public String[] method();   //方法名
}
