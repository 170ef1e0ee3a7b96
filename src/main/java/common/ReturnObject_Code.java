/*
 * Presets a ReturnObject response to code -1 with an empty message.
 */
package common;

public class ReturnObject_Code extends ReturnObject {
    public ReturnObject_Code(Controller controller) {
        super(controller);
        put("code", -1);
        put("msg", "");
    }
}
