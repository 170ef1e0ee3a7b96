package restcontroller;

/**
 * API编号与版本，类名形如 R$ID<apiid>$v<version>
 */
public class R {
    //数据表ID值查询
    public static class ID10011401 {
        public static class v1 {}
    }

    //id初始化
    public static class ID10011501 {
        public static class v1 {}
    }

    //ID值设置
    public static class ID10011601 {
        public static class v1 {}
    }

    //数据库差异对比
    public static class ID10012301 {
        public static class v1 {}
    }
}
