/*
 * Registry that maps an API id and version to the controller method implementing it. initialize
 * scans Controller subclasses under restcontroller for @API methods, parses id and version from
 * each apiversion class name, and publishes the finished map in one assignment. getApi then looks
 * entries up by an "id-version" key. Methods whose version class does not parse are logged and
 * skipped.
 */
package common.api;

import common.Controller;
import common.YosException;
import common.YosLogger;
import common.annotation.API;

import java.lang.reflect.Method;
import java.util.HashMap;

import org.reflections.Reflections;

/**
 * API注册表：按API编号与版本找到对应的Controller方法
 */
public class YOSAPI implements YosLogger {
    /**
     * volatile so readers see the new map as soon as initialize assigns it. After that assignment
     * the map is only read.
     */
    private static volatile HashMap<String, YOSAPI> apiMap = new HashMap<>();

    private final long id;
    private final int version;
    private final Method method;
    private final Class<?> clazz;

    private YOSAPI(long id, int version, Method method, Class<?> clazz) {
        this.id = id;
        this.version = version;
        this.method = method;
        this.clazz = clazz;
    }

    //扫描restcontroller下所有带@API的方法
    public static void initialize() {
        HashMap<String, YOSAPI> map = new HashMap<>();
        // Only methods declared directly on each subclass are scanned; inherited methods are not.
        for (Class<? extends Controller> clazz : new Reflections("restcontroller").getSubTypesOf(Controller.class)) {
            for (Method method : clazz.getDeclaredMethods()) {
                if (!method.isAnnotationPresent(API.class)) {
                    continue;
                }
                Class apiversionClass = method.getAnnotation(API.class).apiversion();
                try {
                    long[] idversion = parse(apiversionClass);
                    // A later method with the same id and version replaces the earlier entry.
                    map.put(idversion[0] + "-" + idversion[1], new YOSAPI(idversion[0], (int) idversion[1], method, clazz));
                } catch (YosException e) {
                    logger.warn(clazz.getName() + "." + method.getName() + "：" + e.getMessage());
                }
            }
        }
        apiMap = map;
        logger.info("API注册数量：" + map.size());
    }

    //由版本类名 restcontroller.R$ID<apiid>$v<version> 解析出 {apiid, version}
    private static long[] parse(Class apiversionClass) throws YosException {
        String apiversion = apiversionClass.getName().toLowerCase();
        try {
            // Example: class restcontroller.R$ID123$v2. Its simple name v2 gives version 2, and
            // stripping the prefix and "$v2" from the lowercased name leaves 123. The simple name
            // is not lowercased, so a class named V2 fails to parse.
            if (apiversion.startsWith("restcontroller.r$id") && apiversion.contains("$v")) {
                int version = Integer.parseInt(apiversionClass.getSimpleName().replace("v", ""));
                long apiid = Long.parseLong(apiversion.replace("restcontroller.r$id", "").replace("$v" + version, ""));
                return new long[]{apiid, version};
            }
        } catch (NumberFormatException e) {
            //按格式错误处理
        }
        // Reached both when the name does not match the pattern and when a number fails to parse.
        throw new YosException("非API版本类：" + apiversionClass.getName());
    }

    public static YOSAPI getApi(Class apiversionclass) throws YosException {
        long[] idversion = parse(apiversionclass);
        return getApi(idversion[0], (int) idversion[1]);
    }

    //未注册时返回null
    public static YOSAPI getApi(long apiid, int apiversion) {
        return apiMap.get(apiid + "-" + apiversion);
    }

    public Method getMethod() {
        return method;
    }

    public Class<?> getClazz() {
        return clazz;
    }

    public long getId() {
        return id;
    }

    public int getVersion() {
        return version;
    }
}
