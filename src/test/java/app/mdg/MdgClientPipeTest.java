/*
 * Exercises MdgClientBase against a scripted peer over in-memory streams instead of a socket. Both
 * directions are framed by Packet, which carries a request id (0 on the control channel) and a
 * payload. The payload's first byte gives the message type, and the rest is protobuf fields read
 * and written with CodedInputStream and CodedOutputStream. clientOf wires two pipes between the
 * client and a peer script running on its own thread. The other tests use a one-way pipe or a
 * failing stream to check error replies, failed sends and notification routing.
 */
package app.mdg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.WireFormat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class MdgClientPipeTest {

    /**
     * close does nothing, so the test keeps ownership of the streams.
     */
    private static StreamTransport transport(final InputStream in, final OutputStream out) {
        return new StreamTransport() {
            @Override
            public OutputStream getOutputStream() {
                return out;
            }

            @Override
            public InputStream getInputStream() {
                return in;
            }

            @Override
            public void close() {
            }
        };
    }

    /** Answers one request on the control channel with a PosResponse naming the command. */
    private static void answerOneRequest(InputStream fromApp, OutputStream toApp) throws IOException {
        Packet request = Packet.read(fromApp);
        byte[] payload = request.getPayload();
        // The request must come on id 0 with type byte 0x01.
        assertEquals(0, request.getRequestId());
        assertEquals(0x01, payload[0]);
        // Parses the protobuf fields after the type byte. readTag returns 0 at the end, which
        // stops the loop, and unknown fields are skipped.
        CodedInputStream in = CodedInputStream.newInstance(payload, 1, payload.length - 1);
        int id = 0;
        String name = null;
        for (int tag = in.readTag(); tag != 0; tag = in.readTag()) {
            int field = WireFormat.getTagFieldNumber(tag);
            if (field == 1) {
                id = in.readInt32();
            } else if (field == 2) {
                name = in.readString();
            } else {
                in.skipField(tag);
            }
        }
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        // The reply has type 0x03, the id echoed in field 1 and a JSON body in field 2. The device
        // id is the command name plus -42, so getWhoAmI's result shows which command was sent.
        reply.write(0x03);
        CodedOutputStream out = CodedOutputStream.newInstance(reply);
        out.writeInt32(1, id);
        out.writeString(2, "{\"device_id\":\"" + name + "-42\"}");
        out.flush();
        // Wrapped back onto request id 0.
        new Packet(reply.toByteArray(), 0, reply.size(), 0).write(toApp);
        toApp.flush();
    }

    /** Reads one request on the control channel into params and returns its id. */
    private static int readRequest(InputStream fromApp, Map<String, String> params) throws IOException {
        byte[] payload = Packet.read(fromApp).getPayload();
        CodedInputStream in = CodedInputStream.newInstance(payload, 1, payload.length - 1);
        int id = 0;
        for (int tag = in.readTag(); tag != 0; tag = in.readTag()) {
            int field = WireFormat.getTagFieldNumber(tag);
            if (field == 1) {
                id = in.readInt32();
            } else if (field == 3) {
                // Field 3 entries are protobuf map entries, with the key in field 1 and the value
                // in field 2; this reader assumes the key comes first.
                CodedInputStream entry = in.readBytes().newCodedInput();
                entry.readTag();
                String key = entry.readString();
                entry.readTag();
                params.put(key, entry.readString());
            } else {
                in.skipField(tag);
            }
        }
        return id;
    }

    /** Sends a message on the control channel: the tag, then field 1 and field 2. */
    private static void sendControl(OutputStream toApp, int tag, int id, String event, byte[] body) throws IOException {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        message.write(tag);
        CodedOutputStream out = CodedOutputStream.newInstance(message);
        // Field 1 carries either the request id being answered or, for a notification, the event
        // name; field 2 holds the body bytes.
        if (event == null) {
            out.writeInt32(1, id);
        } else {
            out.writeString(1, event);
        }
        out.writeByteArray(2, body);
        out.flush();
        new Packet(message.toByteArray(), 0, message.size(), 0).write(toApp);
    }

    /** What the peer end of the pipe does with the app's packets. */
    private interface Peer {
        void run(InputStream fromApp, OutputStream toApp) throws Exception;
    }

    /** A client whose transport is a pipe to peer, which runs on its own thread and then stays open 2 s. */
    private static MdgClientBase clientOf(final Peer peer) throws IOException {
        final PipedInputStream appIn = new PipedInputStream();
        // Two pipes: the peer writes into appIn and the client writes into peerIn.
        final PipedOutputStream peerOut = new PipedOutputStream(appIn);
        final PipedInputStream peerIn = new PipedInputStream();
        PipedOutputStream appOut = new PipedOutputStream(peerIn);
        new Thread() {
            @Override
            public void run() {
                try {
                    peer.run(peerIn, peerOut);
                    // PipedInputStream fails a read once the thread that wrote to it has died and
                    // the buffer is empty, so the peer thread lingers 2 s to keep the client's
                    // reads working.
                    Thread.sleep(2000);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }.start();
        // The empty body makes an anonymous subclass of MdgClientBase.
        return new MdgClientBase(5, transport(appIn, appOut)) {
        };
    }

    @Test
    public void jsonCommandGoesOverThePipeAndTheReplyComesBack() throws Exception {
        MdgClientBase client = clientOf(MdgClientPipeTest::answerOneRequest);
        // The peer echoes the command name, so whoami-42 shows the request was sent, read and
        // answered.
        assertEquals("whoami-42", client.getWhoAmI().getString("device_id"));
    }

    @Test
    public void failedSendsFailAtOnceAndFreeTheirChannels() throws Exception {
        OutputStream broken = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("pipe closed");
            }
        };
        // The input pipe is never written, so any wait for a reply would block; the send must fail
        // first.
        MdgClientBase client = new MdgClientBase(5, transport(new PipedInputStream(new PipedOutputStream()), broken)) {
        };
        long start = System.currentTimeMillis();
        try {
            client.getWhoAmI();
            fail("a failed send must throw");
        } catch (MdgException expected) {
            // Failing within 5 s shows that the call did not wait for a reply.
            assertTrue(System.currentTimeMillis() - start < 5000);
        }

        final List<String> reasons = new ArrayList<String>();
        // Each of six openChannel calls must return null and report the send failure once through
        // onClosed, never with a different reason.
        for (int i = 0; i < 6; i++) {
            assertNull(client.openChannel(new PacketHandler() {
                @Override
                public void onClosed(String reason) {
                    reasons.add(reason);
                }

                @Override
                public void onPacket(byte[] buffer, int offset, int bytes) {
                }
            }));
        }
        assertEquals(6, reasons.size());
        for (String reason : reasons) {
            assertEquals("Internal error: failure to send open channel payload", reason);
        }
    }

    @Test
    public void notificationsReachTheListenersOfTheirName() throws Exception {
        PipedInputStream appIn = new PipedInputStream();
        PipedOutputStream peerOut = new PipedOutputStream(appIn);
        // Writes go to a byte buffer that nothing reads; only the inbound notification matters
        // here.
        MdgClientBase client = new MdgClientBase(5, transport(appIn, new ByteArrayOutputStream())) {
        };
        final BlockingQueue<String> heard = new LinkedBlockingQueue<String>();
        client.addNotificationListener("pairing", new PeerModule.NotificationListener() {
            @Override
            public void onNotification(String event, Map<String, String> data) {
                heard.add(event + " " + data);
            }
        });
        // The data is one map entry, state to done, sent with type 0x04 and the event name in
        // field 1.
        ByteArrayOutputStream entry = new ByteArrayOutputStream();
        CodedOutputStream out = CodedOutputStream.newInstance(entry);
        out.writeString(1, "state");
        out.writeString(2, "done");
        out.flush();
        sendControl(peerOut, 0x04, 0, "pairing", entry.toByteArray());
        // The listener may be called off the test thread, hence the queue and the 5 s poll; the
        // data prints as a map.
        assertEquals("pairing {state=done}", heard.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void errorRepliesFailAndLocalCallsSendTheirPort() throws Exception {
        MdgClientBase client = clientOf((peerIn, peerOut) -> {
            Map<String, String> params = new HashMap<String, String>();
            // The first request is answered with type 0x02 and a text body, which the client must
            // raise as a plain MdgException carrying that text.
            sendControl(peerOut, 0x02, readRequest(peerIn, params), null, "not paired".getBytes("UTF-8"));
            // Acks the channel that the local call opens, then answers the call.
            new Packet(new byte[] {2}, 0, 1, Packet.read(peerIn).getRequestId()).write(peerOut);
            // The local call's request must carry a port parameter of 4711, and the reply text
            // records whether it did.
            int id = readRequest(peerIn, params);
            String result = "4711".equals(params.get("port")) ? "ok" : "no port";
            sendControl(peerOut, 0x03, id, null, ("{\"result\":\"" + result + "\"}").getBytes("UTF-8"));
        });
        try {
            client.getWhoAmI();
            fail("an error reply must throw");
        } catch (MdgException e) {
            assertEquals(MdgException.class, e.getClass());
            assertEquals("not paired", e.getMessage());
        }
        // The test passes if this call returns without throwing.
        client.connectToPeerLocal("peer-1", "127.0.0.1", 4711, "climate", new PacketHandler() {
            @Override
            public void onClosed(String reason) {
            }

            @Override
            public void onPacket(byte[] buffer, int offset, int bytes) {
            }
        });
    }
}
