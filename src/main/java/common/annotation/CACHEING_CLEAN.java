/*
 * Runtime-retained method annotation that names targets by class-method pairs (cm), API version
 * classes, controller classes, table names or app names. Every field defaults to an empty array.
 */
package common.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CACHEING_CLEAN {
    public cm[] cms() default {};               //指定方法
    public Class[] apiversions() default {};    //指定的API版本
    public Class[] apiClass() default {};       //指定的Controller的方法
    public String[] tablename() default {};     //数据表相关的API
    public String[] systemapp() default {};     //应用中的API
}
