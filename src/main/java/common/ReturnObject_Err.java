/*
 * Presets a failure response with code 0. setErrMsg replaces the default message and returns this
 * for chaining.
 */
package common;

public class ReturnObject_Err extends ReturnObject {
    public ReturnObject_Err(Controller controller) {
        super(controller);
        put("code", 0);
        put("msg", "失败");
    }

    public ReturnObject_Err setErrMsg(String errmsg) {
        put("msg", errmsg);
        return this;
    }
}
