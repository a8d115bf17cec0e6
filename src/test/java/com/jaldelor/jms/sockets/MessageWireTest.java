/*
 * Writes each message type through DataIMessage into a byte array and reads it back, checking that
 * the envelope length equals the bytes written and that the body is read to its end. ObjectMessage
 * must deserialize only classes from packages named in the TRUSTED_PACKAGES system property. A
 * SessionIMessage reply and an Envelope must read back what was written, and a bytes message comes
 * back readable without reset.
 */
package com.jaldelor.jms.sockets;

import static org.junit.Assert.*;

import com.jaldelor.jms.message.*;
import java.io.*;
import java.util.Arrays;
import org.junit.Test;

/** Each body type through the wire format (DataIMessage) and back. */
public class MessageWireTest {

    /**
     * getIMessageFromStream reads the envelope and returns the matching IMessage kind, which then
     * reads the message body from the same stream.
     */
    static STCMessage roundTrip(STCMessage msg) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new DataIMessage().pushToStream(new DataOutputStream(bytes), msg);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        DataIMessage dim = (DataIMessage) IMessage.getIMessageFromStream(in);
        // The envelope length counts every byte written, envelope included.
        assertEquals(bytes.size(), dim.getEnvelope().m_lLength);
        STCMessage back = dim.getMessageFromStream(in);
        // Zero bytes left means the reader consumed exactly what the writer produced.
        assertEquals("body read to its end", 0, in.available());
        return back;
    }

    @Test
    public void textMapStreamObjectAndPlainComeBackEqual() throws Exception {
        STCTextMessage text = new STCTextMessage(false);
        // A non-ASCII character checks that the text encoding round-trips.
        text.setText("h\u00e9llo");
        assertEquals("h\u00e9llo", ((STCTextMessage) roundTrip(text)).getText());

        STCMapMessage map = new STCMapMessage(false);
        map.setInt("i", 7);
        map.setString("s", "x");
        map.setBytes("b", new byte[] {1, 2});
        STCMapMessage mapBack = (STCMapMessage) roundTrip(map);
        assertEquals(7, mapBack.getInt("i"));
        assertEquals("x", mapBack.getString("s"));
        assertArrayEquals(new byte[] {1, 2}, mapBack.getBytes("b"));

        STCStreamMessage stream = new STCStreamMessage(false);
        stream.writeLong(5L);
        stream.writeString("y");
        // A null string entry reads back as null through readObject.
        stream.writeString(null);
        stream.writeDouble(1.5);
        STCStreamMessage streamBack = (STCStreamMessage) roundTrip(stream);
        // The stream body needs reset before reading, unlike the bytes message in the last test.
        streamBack.reset();
        assertEquals(5L, streamBack.readLong());
        assertEquals("y", streamBack.readString());
        assertNull(streamBack.readObject());
        assertEquals(1.5, streamBack.readDouble(), 0.0);

        STCObjectMessage object = new STCObjectMessage(false);
        object.setObject(new java.util.ArrayList(Arrays.asList("a", "b")));
        assertEquals(Arrays.asList("a", "b"), ((STCObjectMessage) roundTrip(object)).getObject());

        assertEquals(STCMessage.class, roundTrip(new STCMessage(false)).getClass());
    }

    @Test
    public void objectMessageReadsOnlyClassesOfTrustedPackages() throws Exception {
        STCObjectMessage object = new STCObjectMessage(false);
        // With the property unset, STCQueue's package is not trusted, so getObject refuses the
        // class.
        object.setObject(new com.jaldelor.jms.client.STCQueue("Q"));
        STCObjectMessage back = (STCObjectMessage) roundTrip(object);
        try {
            back.getObject();
            fail("a class outside the trusted packages is read");
        } catch (javax.jms.MessageFormatException expected) {
        }
        // Naming the package lets the same received message deserialize; finally clears the
        // property so later tests see it unset.
        System.setProperty(STCObjectMessage.TRUSTED_PACKAGES, "com.jaldelor.jms.client");
        try {
            assertEquals("Q", ((com.jaldelor.jms.client.STCQueue) back.getObject()).getName());
        } finally {
            System.clearProperty(STCObjectMessage.TRUSTED_PACKAGES);
        }
    }

    @Test
    public void sessionReplyAndEnvelopeReadBackWhatWasWritten() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        SessionIMessage reply = new SessionIMessage(7L, false);
        reply.getEnvelope().m_lLength = 174;
        reply.pushEnvelope(out);
        // The reply body is written by hand: a long, a short, the pid 42 and an 80-byte host name
        // padded with zero bytes. A trailing long follows that is not part of the reply.
        out.writeLong(7L);
        out.writeShort(0);
        out.writeInt(42);
        out.write(Arrays.copyOf("box".getBytes(), 80));
        out.writeLong(99L);
        // Each read returns at most 16 bytes, so parsing must keep reading until every field is
        // complete.
        InputStream inPieces = new FilterInputStream(new ByteArrayInputStream(bytes.toByteArray())) {
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 16));
            }
        };
        DataInputStream in = new DataInputStream(inPieces);
        SessionIMessage back = SessionIMessage.getSessionIMsgOfCreate(in);
        assertEquals("box", back.getHostName());
        assertEquals(42, back.getPid());
        // The trailing 99 still reads correctly, so the reply consumed exactly its own bytes.
        assertEquals("the stream stays in step", 99L, in.readLong());

        Envelope env = new Envelope();
        env.m_bType = 3;
        env.m_lSequenceNumber = 5;
        // Sizes m_acPayload to two bytes; only the second is set, and the first stays zero.
        env.setArrayNumForPayload(2);
        env.m_acPayload[1] = 9;
        env.m_lLength = Envelope.LENGTH + 2;
        ByteArrayOutputStream external = new ByteArrayOutputStream();
        ObjectOutputStream objects = new ObjectOutputStream(external);
        // The envelope also round-trips through Java externalization, via writeExternal and
        // readExternal.
        env.writeExternal(objects);
        objects.flush();
        Envelope envBack = new Envelope();
        envBack.readExternal(new ObjectInputStream(new ByteArrayInputStream(external.toByteArray())));
        assertEquals(3, envBack.m_bType);
        assertEquals(Envelope.LENGTH + 2, envBack.m_lLength);
        assertEquals(5, envBack.m_lSequenceNumber);
        assertArrayEquals(new byte[] {0, 9}, envBack.m_acPayload);
    }

    @Test
    public void bytesMessageComesBackInReadMode() throws Exception {
        STCBytesMessage bytes = new STCBytesMessage(false);
        bytes.writeInt(42);
        bytes.writeUTF("z");
        bytes.writeBytes(new byte[] {9, 8, 7});
        bytes.writeObject(Boolean.TRUE);
        STCBytesMessage back = (STCBytesMessage) roundTrip(bytes);
        // 11 bytes: the int is 4, writeUTF("z") is a 2-byte length plus 1 byte, the array is 3 and
        // the boolean is 1.
        assertEquals(4 + 3 + 3 + 1, back.getBodyLength());
        // The received bytes message reads straight away, with no reset call.
        assertEquals(42, back.readInt());
        assertEquals("z", back.readUTF());
        byte[] three = new byte[3];
        assertEquals(3, back.readBytes(three));
        assertArrayEquals(new byte[] {9, 8, 7}, three);
        assertTrue(back.readBoolean());
    }
}
