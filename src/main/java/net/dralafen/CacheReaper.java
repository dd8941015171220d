package net.dralafen;

import W1.c_2;
import W1.f_2;
import W1.g_2;
import W1.h_2;
import W1.l_2;

import java.io.IOException;
import java.util.TimerTask;

/**
 * Base timer task with helpers that add entries to an outgoing message. When an
 * entry does not fit, the full message is marked as truncated and handed to the
 * owning instance, and the entry goes into a new message.
 */
@SuppressWarnings("rawtypes")
public abstract class CacheReaper extends TimerTask {
    
    private final l_2 _cache;

    protected CacheReaper(l_2 cache) {
        super();
        this._cache = cache;
    }

    /**
     * Adds the question to the message. If the message does not have enough
     * space for the question the message will be marked as truncated and the
     * question is added to a new message. If the question does not fit into
     * the new message either, an exception is thrown.
     * 
     * @param message
     * @param question
     * @param knownAnswer
     * @return the message that holds the question
     * @throws IOException
     *             if the question does not fit into a new message either.
     */
    public f_2 addQuestion(f_2 message, c_2 question, h_2 knownAnswer) throws IOException {
        // The caller must keep using the returned message. It is a different object whenever the
        // first add failed.
        f_2 newMessage = message;
        try {
            newMessage.t(question, knownAnswer);
        } catch (IOException e) {
            // All four values are read before r() changes the flags, so the replacement starts
            // from the original flags without 0x200.
            int flags = newMessage.e();
            boolean multicast = newMessage.m();
            int maxLength = newMessage.z();
            int messageId = newMessage.f();
            // 0x200 marks the full message as truncated
            newMessage.r(flags | 0x200);
            newMessage.s(messageId);
            // The full message is handed over before the retry. It has already left the caller
            // even when the retry throws.
            this._cache.z0(newMessage);

            // The replacement gets only the saved flags, multicast setting and length limit. The
            // id read from f() is not passed to it.
            newMessage = new f_2(flags, multicast, maxLength);
            // This call is outside the try, so a second IOException reaches the caller.
            newMessage.t(question, knownAnswer);
        }
        return newMessage;
    }

    /**
     * Adds the record to the message. If the message does not have enough
     * space for the record the message will be marked as truncated and the
     * record is added to a new message. If the record does not fit into the
     * new message either, an exception is thrown.
     * 
     * @param message
     * @param rec
     *            record to be added
     * @param now
     *            time value passed along with the record
     * @return the message that holds the record
     * @throws IOException
     *             if the record does not fit into a new message either.
     */
    public f_2 addRecordWithTtl(f_2 message, h_2 rec, long now) throws IOException {
        // These are the same split-on-overflow steps as addQuestion, with u(rec, now) as the add.
        // The id is not carried to the new message.
        f_2 newMessage = message;
        try {
            newMessage.u(rec, now);
        } catch (IOException e) {
            int flags = newMessage.e();
            boolean multicast = newMessage.m();
            int maxLength = newMessage.z();
            int messageId = newMessage.f();
            newMessage.r(flags | 0x200);
            newMessage.s(messageId);
            this._cache.z0(newMessage);

            newMessage = new f_2(flags, multicast, maxLength);
            newMessage.u(rec, now);
        }
        return newMessage;
    }

    /**
     * Adds the record to the message. If the message does not have enough
     * space for the record the message will be marked as truncated and the
     * record is added to a new message. If the record does not fit into the
     * new message either, an exception is thrown.
     * 
     * @param message
     * @param rec
     *            record to be added
     * @return the message that holds the record
     * @throws IOException
     *             if the record does not fit into a new message either.
     */
    public f_2 addRecord(f_2 message, h_2 rec) throws IOException {
        // These are the same split-on-overflow steps as addQuestion, with v(rec) as the add. A
        // second failure propagates.
        f_2 newMessage = message;
        try {
            newMessage.v(rec);
        } catch (IOException e) {
            int flags = newMessage.e();
            boolean multicast = newMessage.m();
            int maxLength = newMessage.z();
            int messageId = newMessage.f();
            newMessage.r(flags | 0x200);
            newMessage.s(messageId);
            this._cache.z0(newMessage);

            newMessage = new f_2(flags, multicast, maxLength);
            newMessage.v(rec);
        }
        return newMessage;
    }

    /**
     * Adds the entry to the message. If the message does not have enough
     * space for the entry the message will be marked as truncated and the
     * entry is added to a new message. If the entry does not fit into the new
     * message either, an exception is thrown.
     * 
     * @param message
     * @param rec
     *            entry to be added
     * @return the message that holds the entry
     * @throws IOException
     *             if the entry does not fit into a new message either.
     */
    public f_2 addAnswer(f_2 message, g_2 rec) throws IOException {
        // These are the same split-on-overflow steps as addQuestion, with w(rec) taking a g_2. A
        // second failure propagates.
        f_2 newMessage = message;
        try {
            newMessage.w(rec);
        } catch (IOException e) {
            int flags = newMessage.e();
            boolean multicast = newMessage.m();
            int maxLength = newMessage.z();
            int messageId = newMessage.f();
            newMessage.r(flags | 0x200);
            newMessage.s(messageId);
            this._cache.z0(newMessage);

            newMessage = new f_2(flags, multicast, maxLength);
            newMessage.w(rec);
        }
        return newMessage;
    }

    public l_2 getCache() {
        return _cache;
    }

    @Override
    public String toString() {
        return describe();
    }

    /**
     * This is the text returned by toString(), supplied by each subclass.
     */
    public abstract String describe();
}
