/*
 * Marks controller classes or methods as API endpoints. It is retained at runtime so YOSAPI can
 * read it by reflection, and YOSAPI parses the apiversion class's name into the API id and
 * version.
 */
package common.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface API {
    public String title();                      //名称
    public String notes() default "";           //说明
    public Class apiversion() default Object.class;  //API版本类,形如R.ID<apiid>.v<version>
    public boolean deprecated() default false;  //是否已弃用
    public long intervaltime() default 0;       //最小请求间隔(毫秒),0不限制
    public boolean accesstoken() default true;  //是否需要accesstoken
}
