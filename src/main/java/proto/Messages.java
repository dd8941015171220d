/*
 * Hand-written encoding and decoding of the control channel messages, built on the protobuf
 * runtime classes. Request is built and written to a stream, with each Entry param encoded as a
 * length-delimited field 3. The replies and Notification are read through a Parser, which uses
 * readFields. readFields walks the tags, hands each field number to a per-message FieldReader, and
 * skips any field that reader does not claim. Strings default to empty and ids to 0 when their
 * field is absent.
 */
package proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.WireFormat;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The messages of the peer module's control channel in protobuf wire format:
 * Entry {1 key, 2 value}, Request {1 request_id, 2 name, 3 repeated Entry param},
 * ErrorResponse and PosResponse {1 request_id, 2 message}, Notification {1 event, 2 repeated Entry data}.
 */
public final class Messages {

    private Messages() {
    }

    /**
     * Reads one message from part of a buffer.
     */
    public interface Parser<T> {
        T parseFrom(byte[] buffer, int offset, int length) throws InvalidProtocolBufferException;
    }

    /**
     * Reads one field of a message; returns false for a field it does not know, which is skipped.
     */
    private interface FieldReader {
        boolean read(int field, CodedInputStream in) throws IOException;
    }

    /**
     * The loop ends when readTag returns 0, which marks the end of the input. A tag whose field
     * the reader rejects is skipped whole, so data from newer senders does not break parsing.
     */
    private static void readFields(CodedInputStream in, FieldReader reader) throws InvalidProtocolBufferException {
        try {
            for (int tag = in.readTag(); tag != 0; tag = in.readTag()) {
                if (!reader.read(WireFormat.getTagFieldNumber(tag), in)) {
                    in.skipField(tag);
                }
            }
        } catch (InvalidProtocolBufferException e) {
            // Parse errors pass through unchanged. Any other IOException is wrapped, so callers
            // see only InvalidProtocolBufferException.
            throw e;
        } catch (IOException e) {
            throw new InvalidProtocolBufferException(e);
        }
    }

    public static final class Entry {
        private String key = "";
        private String value = "";

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        /**
         * An Entry is encoded on its own, because Request embeds it as a length-delimited bytes
         * field. Both fields are always written, even when empty.
         */
        private ByteString toByteString() throws IOException {
            ByteString.Output bytes = ByteString.newOutput();
            CodedOutputStream out = CodedOutputStream.newInstance(bytes);
            out.writeString(1, key);
            out.writeString(2, value);
            out.flush();
            return bytes.toByteString();
        }

        private static Entry parse(ByteString bytes) throws InvalidProtocolBufferException {
            final Entry entry = new Entry();
            readFields(bytes.newCodedInput(), new FieldReader() {
                @Override
                public boolean read(int field, CodedInputStream in) throws IOException {
                    if (field == 1) {
                        // If a field appears more than once, the last value wins.
                        entry.key = in.readString();
                    } else if (field == 2) {
                        entry.value = in.readString();
                    } else {
                        return false;
                    }
                    return true;
                }
            });
            return entry;
        }

        public static final class Builder {
            /**
             * build returns this same instance, not a copy.
             */
            private final Entry entry = new Entry();

            public Builder setKey(String key) {
                entry.key = key;
                return this;
            }

            public Builder setValue(String value) {
                entry.value = value;
                return this;
            }

            /**
             * Builds the entry.
             */
            public Entry build() {
                return entry;
            }
        }
    }

    public static final class Request {
        private final int requestId;
        private final String name;
        private final List<Entry> params;

        private Request(Builder builder) {
            this.requestId = builder.requestId;
            this.name = builder.name;
            // The params list is copied, so adding to the builder after build does not change this
            // request.
            this.params = new ArrayList<Entry>(builder.params);
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        /**
         * Writes the request to the stream.
         */
        public void writeTo(OutputStream output) throws IOException {
            CodedOutputStream out = CodedOutputStream.newInstance(output);
            // Fields are written in number order: the id, then the name, then each param. A
            // negative id takes ten bytes in int32 varint form.
            out.writeInt32(1, requestId);
            out.writeString(2, name);
            for (Entry param : params) {
                // Each param becomes its own field 3, in the order it was added.
                out.writeBytes(3, param.toByteString());
            }
            // CodedOutputStream buffers, so the flush is needed for the bytes to reach output. The
            // stream itself is not closed.
            out.flush();
        }

        public static final class Builder {
            private int requestId;
            private String name = "";
            private final List<Entry> params = new ArrayList<Entry>();

            public Builder setName(String name) {
                this.name = name;
                return this;
            }

            public Builder addParam(Entry param) {
                params.add(param);
                return this;
            }

            public Builder setRequestId(int requestId) {
                this.requestId = requestId;
                return this;
            }

            public int getRequestId() {
                return requestId;
            }

            /**
             * Builds the request.
             */
            public Request build() {
                return new Request(this);
            }
        }
    }

    /**
     * The answer to one request: its id and a message.
     */
    private abstract static class Reply {
        private int requestId;
        private String message = "";

        public int getRequestId() {
            return requestId;
        }

        public String getMessage() {
            return message;
        }

        /**
         * Fills the given instance and returns it, so one routine serves both reply types.
         */
        static <T extends Reply> T parse(final T reply, byte[] buffer, int offset, int length) throws InvalidProtocolBufferException {
            readFields(CodedInputStream.newInstance(buffer, offset, length), new FieldReader() {
                @Override
                public boolean read(int field, CodedInputStream in) throws IOException {
                    if (field == 1) {
                        ((Reply) reply).requestId = in.readInt32();
                    } else if (field == 2) {
                        ((Reply) reply).message = in.readString();
                    } else {
                        return false;
                    }
                    return true;
                }
            });
            return reply;
        }
    }

    public static final class ErrorResponse extends Reply {
        /**
         * Decodes an error reply: a request id and a message.
         */
        public static final Parser<ErrorResponse> PARSER = new Parser<ErrorResponse>() {
            @Override
            public ErrorResponse parseFrom(byte[] buffer, int offset, int length) throws InvalidProtocolBufferException {
                return parse(new ErrorResponse(), buffer, offset, length);
            }
        };
    }

    public static final class PosResponse extends Reply {
        /**
         * Decodes a success reply with the same two fields as the error reply.
         */
        public static final Parser<PosResponse> PARSER = new Parser<PosResponse>() {
            @Override
            public PosResponse parseFrom(byte[] buffer, int offset, int length) throws InvalidProtocolBufferException {
                return parse(new PosResponse(), buffer, offset, length);
            }
        };
    }

    public static final class Notification {
        private String event = "";
        private final List<Entry> data = new ArrayList<Entry>();

        public static final Parser<Notification> PARSER = new Parser<Notification>() {
            @Override
            public Notification parseFrom(byte[] buffer, int offset, int length) throws InvalidProtocolBufferException {
                final Notification notification = new Notification();
                readFields(CodedInputStream.newInstance(buffer, offset, length), new FieldReader() {
                    @Override
                    public boolean read(int field, CodedInputStream in) throws IOException {
                        if (field == 1) {
                            notification.event = in.readString();
                        } else if (field == 2) {
                            // Each field 2 holds one nested Entry, read as bytes and then decoded.
                            // Data entries keep their wire order.
                            notification.data.add(Entry.parse(in.readBytes()));
                        } else {
                            return false;
                        }
                        return true;
                    }
                });
                return notification;
            }
        };

        public String getEvent() {
            return event;
        }

        public int getDataCount() {
            return data.size();
        }

        public List<Entry> getDataList() {
            // A read-only view: callers cannot change the list, but they see later additions.
            return Collections.unmodifiableList(data);
        }
    }
}
