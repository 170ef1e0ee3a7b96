/*
 * Builds a passive XML text reply with sender and recipient swapped, so the incoming message's
 * sender becomes the addressee; CreateTime is written in whole seconds.
 */
package utility.wechat.work.receive.core;

public class CreateMsg {

    /**
     * 被动回复文本消息，回复给消息发送方
     */
    public String createTextMsg(String content, String fromUserName, String toUserName) {
        return "<xml>"
                + "<ToUserName><![CDATA[" + fromUserName + "]]></ToUserName>"
                + "<FromUserName><![CDATA[" + toUserName + "]]></FromUserName>"
                + "<CreateTime>" + System.currentTimeMillis() / 1000 + "</CreateTime>"
                + "<MsgType><![CDATA[text]]></MsgType>"
                + "<Content><![CDATA[" + content + "]]></Content>"
                + "</xml>";
    }
}
