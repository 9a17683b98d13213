// Stand-in for the phone network: MicroEmulator's Connector opens "sms://..." with this class (and "mms://..." with
// the subclass in ../mms). send() writes each message into a folder of its own under the outbox folder
// (system property "outbox.dir", default target/outbox): message.txt with the address (and for MMS the subject and
// start content id) and the text, and for MMS each part's bytes under its file name.
package org.microemu.cldc.sms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessagePart;
import javax.wireless.messaging.MultipartMessage;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
    private String url;

    public javax.microedition.io.Connection open(String name) throws IOException {
        url = name;
        return this;
    }

    /**
     * The type argument is ignored here, so every message is both text and multipart. WMA returns
     * only the requested type and rejects unknown types.
     */
    public Message newMessage(String type) {
        Outgoing m = new Outgoing();
        m.address = url;
        return m;
    }

    public void send(Message message) throws IOException {
        Outgoing m = (Outgoing) message;
        String a = m.address == null ? "" : m.address;
        int i = a.indexOf("://");
        if (i < 0 || !a.substring(i + 3).matches("\\+?[0-9*#]+")) {
            throw new IOException("bad address: " + a);
        }
        File box = new File(System.getProperty("outbox.dir", "target/outbox"));
        int n = 1;
        while (new File(box, String.valueOf(n)).exists()) {
            n++;
        }
        File dir = new File(box, String.valueOf(n));
        if (!dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        String head = "To: " + a + "\n";
        if (m.subject != null) {
            head += "Subject: " + m.subject + "\nStart: " + m.start + "\n";
        }
        write(new File(dir, "message.txt"), (head + "\n" + (m.text == null ? "" : m.text)).getBytes("UTF-8"));
        for (int k = 0; k < m.parts.size(); k++) {
            MessagePart p = (MessagePart) m.parts.elementAt(k);
            write(new File(dir, new File(p.getContentLocation()).getName()), p.getContent());
        }
    }

    public void close() {
    }

    private static void write(File f, byte[] data) throws IOException {
        OutputStream out = new FileOutputStream(f);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    private static final class Outgoing implements TextMessage, MultipartMessage {
        String address, text, subject, start;
        Vector parts = new Vector();

        public void setAddress(String address) {
            this.address = address;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }

        public void addMessagePart(MessagePart part) {
            parts.addElement(part);
        }

        public void setStartContentId(String contentId) {
            start = contentId;
        }

        public void setSubject(String subject) {
            this.subject = subject;
        }
    }
}
