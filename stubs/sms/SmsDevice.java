// Stand-in for the phone's SMS device. MicroEmulator's microemu-jsr-120 2.0.3 connection opens
// nothing, so this takes "sms://" connections (registered with --impl SmsDevice): a text message
// sent through it is recorded, its address and text as one line of the file named by the system
// property sms.outbox (default <user.home>/sms-outbox.txt), and kept in SmsDevice.sent.
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

public class SmsDevice extends ConnectorAdapter implements ImplementationInitialization, MessageConnection {
    /** "address<TAB>text" of every message sent, oldest first. */
    public static final List<String> sent = new ArrayList<>();
    private String address;

    public void registerImplementation(Map parameters) {
        ImplFactory.registerGCF("sms", this);
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }

    public Connection open(String name, int mode, boolean timeouts) {
        SmsDevice connection = new SmsDevice();
        connection.address = name;
        return connection;
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    public Message newMessage(String type, String to) {
        Text message = new Text();
        message.address = to;
        return message;
    }

    public void send(Message message) throws IOException {
        String line = message.getAddress() + "\t" + ((TextMessage) message).getPayloadText();
        synchronized (sent) {
            sent.add(line);
        }
        String outbox = System.getProperty("sms.outbox", System.getProperty("user.home") + "/sms-outbox.txt");
        try (FileWriter out = new FileWriter(outbox, true)) {
            out.write(line.replace('\n', ' ') + "\n");
        }
    }

    public int numberOfSegments(Message message) {
        return 1;
    }

    public Message receive() throws IOException {
        throw new IOException("this stand-in only sends");
    }

    public void setMessageListener(MessageListener listener) {
    }

    public void close() {
    }

    static class Text implements TextMessage {
        String address;
        String text;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return null;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
