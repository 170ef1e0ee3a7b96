/*
 * Presets a success response with code 1. setData puts the payload under data and returns this for
 * chaining.
 */
package common;

public class ReturnObject_Suc extends ReturnObject {
    public ReturnObject_Suc(Controller controller) {
        super(controller);
        put("code", 1);
        put("msg", "成功");
    }

    public ReturnObject_Suc setData(Object data) {
        put("data", data);
        return this;
    }
}
