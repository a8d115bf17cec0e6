/*
 * Sends each JMS message kind through one queue and checks that body, user properties and headers
 * arrive intact. A second test sends a TextMessage built as a dynamic proxy, so the client must
 * copy a message it did not create by calling its accessor methods. The first test pairs each
 * received message with its sent counterpart, so it assumes messages arrive in send order.
 */
package com.jaldelor.jms.client;

import static org.junit.Assert.*;

import java.util.Arrays;
import javax.jms.*;
import org.junit.Test;

public class MessageTypesTest extends ServerTestBase {

    @Test
    public void everyTypeArrivesWithPropertiesAndHeaders() throws Exception {
        QueueSession session = queueConnection().createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        // REPLIES only fills the reply-to header; nothing is sent to it.
        Queue queue = session.createQueue("TYPES"), replyTo = session.createQueue("REPLIES");
        QueueSender sender = nonPersistent(session.createSender(queue));
        QueueReceiver receiver = session.createReceiver(queue);

        BytesMessage bytes = session.createBytesMessage();
        bytes.writeLong(7L);
        MapMessage map = session.createMapMessage();
        map.setString("k", "v");
        StreamMessage stream = session.createStreamMessage();
        stream.writeInt(3);
        // Six messages: text, bytes, map, stream, an object holding a Date, and a plain message
        // with no body.
        Message[] sent = {session.createTextMessage("t"), bytes, map, stream,
            session.createObjectMessage(new java.util.Date(5)), session.createMessage()};
        for (Message m : sent) {
            m.setIntProperty("count", 2);
            m.setStringProperty("who", "me");
            m.setBooleanProperty("flag", true);
            m.setJMSCorrelationID("corr");
            m.setJMSType("kind");
            m.setJMSReplyTo(replyTo);
            // Priority 6 and time-to-live 0, meaning no expiry, are passed on each send;
            // NON_PERSISTENT matches what a non-transacted session accepts.
            sender.send(m, DeliveryMode.NON_PERSISTENT, 6, 0);
        }
        for (Message m : sent) {
            Message got = receiver.receive(5000);
            // Equal classes mean the receiving side rebuilds the same concrete message type for
            // each kind.
            assertEquals(m.getClass(), got.getClass());
            assertTrue(got.getJMSMessageID().startsWith("ID:"));
            // send stores the generated ID on the sent object, so the sender's and receiver's IDs
            // must match.
            assertEquals(m.getJMSMessageID(), got.getJMSMessageID());
            assertEquals(2, got.getIntProperty("count"));
            assertEquals("me", got.getStringProperty("who"));
            assertTrue(got.getBooleanProperty("flag"));
            assertEquals("corr", got.getJMSCorrelationID());
            assertEquals("kind", got.getJMSType());
            assertEquals(6, got.getJMSPriority());
            assertEquals("REPLIES", ((Queue) got.getJMSReplyTo()).getQueueName());
            assertEquals("TYPES", ((Queue) got.getJMSDestination()).getQueueName());
            if (got instanceof TextMessage) assertEquals("t", ((TextMessage) got).getText());
            // The received bytes body is read at once with no reset call.
            if (got instanceof BytesMessage) assertEquals(7L, ((BytesMessage) got).readLong());
            if (got instanceof MapMessage) assertEquals("v", ((MapMessage) got).getString("k"));
            if (got instanceof StreamMessage) {
                ((StreamMessage) got).reset();
                assertEquals(3, ((StreamMessage) got).readInt());
            }
            // Date compares by its millisecond value, so Date(5) checks the object after
            // deserialization.
            if (got instanceof ObjectMessage) assertEquals(new java.util.Date(5), ((ObjectMessage) got).getObject());
        }
    }

    @Test
    public void aMessageOfAnotherProviderArrivesWithItsProperties() throws Exception {
        java.util.Map<String, Object> props = new java.util.HashMap<>();
        props.put("count", 3);
        props.put("who", "them");
        // The proxy answers five methods, and any other call returns null.
        TextMessage foreign = (TextMessage) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {TextMessage.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getText": return "foreign";
                        case "getJMSCorrelationID": return "fc";
                        // Property names come from this enumeration, and each value is fetched
                        // through getObjectProperty below.
                        case "getPropertyNames": return java.util.Collections.enumeration(props.keySet());
                        case "getObjectProperty": return props.get(args[0]);
                        // Returns 0L rather than falling to the default, because a proxy that
                        // returns null for a primitive long throws NullPointerException.
                        case "getJMSExpiration": return 0L;
                        default: return null;
                    }
                });
        QueueSession session = queueConnection().createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = session.createQueue("FOREIGN");
        QueueReceiver receiver = session.createReceiver(queue);
        nonPersistent(session.createSender(queue)).send(foreign);
        Message got = receiver.receive(5000);
        assertEquals("foreign", ((TextMessage) got).getText());
        assertEquals("fc", got.getJMSCorrelationID());
        // "count" was stored as an Integer, so it reads back through getIntProperty.
        assertEquals(3, got.getIntProperty("count"));
        assertEquals("them", got.getStringProperty("who"));
    }
}
