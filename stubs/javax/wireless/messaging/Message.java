// Stand-in for the WMA (JSR-120/205) API, which the emulator jar lacks: only what MessageSender calls.
package javax.wireless.messaging;

public interface Message {
    void setAddress(String address);
}
