/*
 * Declares an empty class with no fields or methods.
 */
package common.websocket;

public class WebSocket {
}
