/*
 * Runs a round trip against a message server on localhost, first through a queue and then through
 * a topic, and prints each text body it gets back. The port is the first argument when given, else
 * 7555. Each half starts its connection, makes the consumer before producing, waits at most 5
 * seconds for the message and closes the connection.
 */
package example;

import com.jaldelor.jms.client.STCQueueConnectionFactory;
import com.jaldelor.jms.client.STCTopicConnectionFactory;
import javax.jms.*;

/** Sends to a queue and publishes to a topic on localhost, and prints what came back. */
public class Example {
    public static void main(String[] args) throws Exception {
        // A first argument that is not a number makes parseInt throw NumberFormatException before
        // any connection is made.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 7555;

        QueueConnection queueConnection = new STCQueueConnectionFactory("localhost", port).createQueueConnection();
        // A JMS connection delivers nothing to its consumers until start() has run, so the receive
        // below would wait out its timeout without it.
        queueConnection.start();
        QueueSession queueSession = queueConnection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = queueSession.createQueue("example.queue");
        QueueReceiver receiver = queueSession.createReceiver(queue);
        QueueSender sender = queueSession.createSender(queue);
        sender.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
        sender.send(queueSession.createTextMessage("hello, queue"));
        // receive(5000) returns null when nothing arrives in 5000 ms, and the getText call then
        // throws NullPointerException.
        System.out.println("queue: " + ((TextMessage) receiver.receive(5000)).getText());
        queueConnection.close();

        TopicConnection topicConnection = new STCTopicConnectionFactory("localhost", port).createTopicConnection();
        topicConnection.start();
        TopicSession topicSession = topicConnection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        Topic topic = topicSession.createTopic("example.topic");
        // A non-durable subscriber only gets messages published after it exists, so it is made
        // before the publish.
        TopicSubscriber subscriber = topicSession.createSubscriber(topic);
        TopicPublisher publisher = topicSession.createPublisher(topic);
        publisher.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
        publisher.publish(topicSession.createTextMessage("hello, topic"));
        System.out.println("topic: " + ((TextMessage) subscriber.receive(5000)).getText());
        topicConnection.close();
    }
}
