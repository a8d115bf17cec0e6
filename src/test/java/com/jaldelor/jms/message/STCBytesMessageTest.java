/*
 * Checks a bytes message's mode rules. The body is write-only until reset and read-only after it.
 * Reading past the end raises MessageEOFException, and writeObject with a non-wrapper raises
 * MessageFormatException. readBytes fills a buffer in chunks until it returns -1.
 */
package com.jaldelor.jms.message;

import static org.junit.Assert.*;

import javax.jms.*;
import org.junit.Test;

public class STCBytesMessageTest {

    @Test
    public void readAndWriteModesAndTheEndOfTheBody() throws Exception {
        STCBytesMessage msg = new STCBytesMessage(false);
        msg.writeShort((short) 3);
        try {
            msg.readShort();
            fail("readable before reset");
        } catch (MessageNotReadableException expected) {
        }
        msg.reset();
        try {
            msg.writeByte((byte) 1);
            fail("writeable after reset");
        } catch (MessageNotWriteableException expected) {
        }
        assertEquals(3, msg.readShort());
        try {
            msg.readByte();
            fail("read past the end");
        } catch (MessageEOFException expected) {
        }
        try {
            msg.writeObject(new Object());
            fail("not a primitive wrapper");
        } catch (MessageFormatException expected) {
        }

        // clearBody empties the body and returns the message to write mode, so writing is allowed
        // again.
        msg.clearBody();
        msg.writeBytes(new byte[] {1, 2, 3, 4, 5});
        msg.reset();
        byte[] buf = new byte[3];
        // Five bytes into a three-byte buffer: the first call fills 3, the second gets the
        // remaining 2, and the third finds none and returns -1.
        assertEquals(3, msg.readBytes(buf));
        assertEquals(2, msg.readBytes(buf));
        assertEquals(-1, msg.readBytes(buf));
    }
}
