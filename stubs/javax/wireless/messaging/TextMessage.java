// Stand-in for the WMA (JSR-120) API: only what MessageSender calls.
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String text);
}
