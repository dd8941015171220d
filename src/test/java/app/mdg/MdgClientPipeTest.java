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
import java.util.List;

import org.junit.Test;

public class MdgClientPipeTest {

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
        assertEquals(0, request.getRequestId());
        assertEquals(0x01, payload[0]);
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
        reply.write(0x03);
        CodedOutputStream out = CodedOutputStream.newInstance(reply);
        out.writeInt32(1, id);
        out.writeString(2, "{\"device_id\":\"" + name + "-42\"}");
        out.flush();
        new Packet(reply.toByteArray(), 0, reply.size(), 0).write(toApp);
        toApp.flush();
    }

    @Test
    public void jsonCommandGoesOverThePipeAndTheReplyComesBack() throws Exception {
        final PipedInputStream appIn = new PipedInputStream();
        final PipedOutputStream peerOut = new PipedOutputStream(appIn);
        final PipedInputStream peerIn = new PipedInputStream();
        PipedOutputStream appOut = new PipedOutputStream(peerIn);
        Thread peer = new Thread() {
            @Override
            public void run() {
                try {
                    answerOneRequest(peerIn, peerOut);
                    Thread.sleep(2000);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
        peer.start();
        MdgClientBase client = new MdgClientBase(5, transport(appIn, appOut)) {
        };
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
        MdgClientBase client = new MdgClientBase(5, transport(new PipedInputStream(new PipedOutputStream()), broken)) {
        };
        long start = System.currentTimeMillis();
        try {
            client.getWhoAmI();
            fail("a failed send must throw");
        } catch (MdgException expected) {
            assertTrue(System.currentTimeMillis() - start < 5000);
        }

        final List<String> reasons = new ArrayList<String>();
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
}
