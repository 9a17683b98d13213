// Stand-in for the WMA 2.0 (JSR-205) API: only what MessageSender calls.
package javax.wireless.messaging;

public interface MultipartMessage extends Message {
    void addMessagePart(MessagePart part);
    void setStartContentId(String contentId);
    void setSubject(String subject);
}
