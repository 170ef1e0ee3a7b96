/*
 * Presets a warning response with code 2 and a default warning message.
 */
package common;

public class ReturnObject_Warn extends ReturnObject {
    public ReturnObject_Warn(Controller controller) {
        super(controller);
        put("code", 2);
        put("msg", "警告");
    }
}
