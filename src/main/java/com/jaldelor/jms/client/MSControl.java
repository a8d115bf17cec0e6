/*
 * Shared constants for control messages: nine integer operation codes, the names of a control
 * topic and a control queue, string property keys grouped by a dotted prefix, and an XML
 * declaration header. Every member is a public static final value, so other classes use these
 * names instead of repeating the literals.
 */
package com.jaldelor.jms.client;

public class MSControl
{
    /**
     * Codes run from 1 to 9 with no gaps, so a new code needs an unused value to stay distinct.
     */
    public static final int SHUTDOWN               = 1;
    public static final int CONFIGURE              = 2;
    public static final int MARK_DELETED           = 3;
    public static final int REWIND_SUBSCRIBER      = 4;
    public static final int GET_STATUS             = 5;
    public static final int GET_VERSION            = 6;
    public static final int GET_TOPICS             = 7;
    public static final int GET_SUBSCRIBERS        = 8;
    public static final int GET_TOPIC_STATS        = 9;

    /**
     * Names of the control topic and the control queue, both under the STCMS prefix.
     */
    public static final String TOPIC_NAME          = "STCMS.Control";
    public static final String QUEUE_NAME          = "STCMS.QueueControl";

    /**
     * Keys for the message type, the success code and the version; the four version keys share the
     * Version. prefix.
     */
    public static final String TYPE                = "Message.Type";
    public static final String SUCCESS_CODE        = "Success.Code";
    public static final String VERSION_MAJOR       = "Version.Major";
    public static final String VERSION_MINOR       = "Version.Minor";
    public static final String VERSION_BUILD       = "Version.Build";
    public static final String VERSION_STRING      = "Version.String";

    /**
     * Keys for a temporary topic name and a temporary queue name.
     */
    public static final String DELETE_TEMPORARY_TOPIC_NAME = "DTT.Name";
    public static final String DELETE_TEMPORARY_QUEUE_NAME = "DTQ.Name";


    /**
     * MsUtility. keys for a reply, a topic, a subscriber, a sequence reset, and a start and end
     * sequence number.
     */
    public static final String MSUTILITY_REPLY                = "MsUtility.Reply";
    public static final String MSUTILITY_TOPIC                = "MsUtility.Topic";
    public static final String MSUTILITY_SUBSCRIBER           = "MsUtility.Subscriber";
    public static final String MSUTILITY_RESET_SEQ_NO         = "MsUtility.ResetSeqNo";
    public static final String MSUTILITY_START_SEQ_NO         = "MsUtility.StartSeqNo";
    public static final String MSUTILITY_END_SEQ_NO           = "MsUtility.EndSeqNo";


    /**
     * Uptime has two distinct keys, and the second ends in _U64.
     */
    public static final String STATUS_UPTIME                  = "Status.Uptime";
    public static final String STATUS_UPTIME_U64              = "Status.Uptime_U64";
    public static final String STATUS_NUM_OF_CONNECTION       = "Status.Connections";
    public static final String STATUS_NUM_OF_MQS              = "Status.MQs";
    public static final String STATUS_TOTAL_PAYLOAD_SIZE      = "Status.TotalPayloadSize";
    public static final String STATUS_TOTAL_MESSAGE_COUNT     = "Status.TotalMessageCount";
    public static final String STATUS_PORT_NUMBER             = "Status.PortNumber";
    public static final String STATUS_SERVER_STATE            = "Status.ServerState";


    public static final String TOPICS_NUM_OF_TOPIC            = "Topics.NumberOfTopics";
    public static final String TOPICS_TOPIC_NAME              = "Topics.TopicName";

    /**
     * Subscribers. keys: a count, then a client id, a name, a topic name and two sequence keys.
     */
    public static final String SUBSCRIBERS_NUM_OF_SUBS        = "Subscribers.NumberOfSubscribers";
    public static final String SUBSCRIBERS_CLIENT_ID          = "Subscribers.ClientId";
    public static final String SUBSCRIBERS_SUBSCRIBER_NAME    = "Subscribers.Name";
    public static final String SUBSCRIBERS_TOPIC_NAME         = "Subscribers.TopicName";
    public static final String SUBSCRIBERS_HIGH_SEQ           = "Subscribers.HighSequence";
    public static final String SUBSCRIBERS_COMMITTED_SEQ      = "Subscribers.CommittedSequence";


    /**
     * The string values differ from the constant names: for example, TOPICSTATS_HIGH_WATER is
     * HighestSubscriberSequence and TOPICSTATS_LOW_ENQUEUE is FirstEnqueue, so match these keys by
     * constant, not by their wording.
     */
    public static final String TOPICSTATS_TOPIC_NAME             = "TopicStats.TopicName";
    public static final String TOPICSTATS_FIRST_SEQ              = "TopicStats.FirstSequence";
    public static final String TOPICSTATS_LAST_SEQ               = "TopicStats.LastSequence";
    public static final String TOPICSTATS_LOW_WATER              = "TopicStats.LowestSubcriberSequence";
    public static final String TOPICSTATS_HIGH_WATER             = "TopicStats.HighestSubscriberSequence";
    public static final String TOPICSTATS_LOW_ENQUEUE            = "TopicStats.FirstEnqueue";
    public static final String TOPICSTATS_HIGH_ENQUEUE           = "TopicStats.LastEnqueue";
    public static final String TOPICSTATS_TOTAL_SUBS             = "TopicStats.TotalSubscribers";
    public static final String TOPICSTATS_CURRENT_SUBS           = "TopicStats.CurrentSubscribers";
    public static final String TOPICSTATS_MESSAGE_COUNT          = "TopicStats.MessageCount";

    /**
     * XML 1.0 declaration for UTF-8 and standalone, ending in a newline so that document text can
     * follow it directly.
     */
    public static final String XML_INIT_STRING     = "<?xml version = \"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n";

}
