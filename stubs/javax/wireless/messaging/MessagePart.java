// Stand-in for the WMA 2.0 (JSR-205) API: the constructor MessageSender calls, and what the network stand-in reads.
package javax.wireless.messaging;

public class MessagePart {
    private final byte[] content;
    private final String location;

    /**
     * Unlike JSR-205, which throws IllegalArgumentException for a null mimeType or contentId, this
     * stub accepts and ignores both.
     */
    public MessagePart(byte[] contents, int offset, int length, String mimeType, String contentId,
            String contentLocation, String encoding) {
        content = new byte[length];
        System.arraycopy(contents, offset, content, 0, length);
        location = contentLocation;
    }

    public byte[] getContent() {
        return content;
    }

    public String getContentLocation() {
        return location;
    }
}
