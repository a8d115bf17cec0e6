package messageserver;

import com.jaldelor.jms.message.STCMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.apache.activemq.artemis.api.core.SimpleString;
import org.apache.activemq.artemis.selector.filter.BooleanExpression;
import org.apache.activemq.artemis.selector.filter.Filterable;
import org.apache.activemq.artemis.selector.impl.SelectorParser;

/**
 * STAND-IN MESSAGE SERVER, not the product's server: a small in-memory server that answers the
 * client library's TCP protocol so the library can run end to end here. On each connection a
 * message is an 80-byte envelope, which gives its type and length, then its body; the first
 * message says whether the connection is a session, a producer or a consumer. It listens on
 * localhost only, keeps queues, topics, durable subscriptions, transactions and prepared XA
 * branches in memory, routes what producers send to consumers and marks a message it delivers
 * again as redelivered. Selectors are evaluated by artemis-selector.
 * Start: {@code java messageserver.MessageServer [port]}.
 */
public class MessageServer implements Runnable {
    static final int PUBLISH = 1, SUBSCRIBE = 2, DATA = 3, COMMIT = 4, ROLLBACK = 5, SESSION = 6,
            ACKNOWLEDGE = 7, UNSUBSCRIBE = 8, REQUEST = 9, DELETETEMPORARY = 10, SERVER = 11, PING = 12;
    static final int ENVELOPE = 80;

    final ServerSocket listener;
    final Object lock = new Object();
    final Set sockets = new HashSet();
    long nextSessionId = 1;
    final Map sessions = new HashMap();        // Long id -> Session
    final Map destinations = new HashMap();    // "Q:name" / "T:name" -> Destination
    final Map durables = new HashMap();        // durable name -> Durable
    final Map prepared = new LinkedHashMap();  // XidKey -> Branch
    volatile boolean closed;
    public volatile int pings;
    final Timer timer = new Timer(true);

    public MessageServer(int port) throws IOException {
        listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public int getPort() {
        return listener.getLocalPort();
    }

    /** Starts accepting on a daemon thread. */
    public MessageServer start() {
        Thread t = new Thread(this, "stand-in-server");
        t.setDaemon(true);
        t.start();
        return this;
    }

    public void run() {
        while (!closed) {
            try {
                final Socket s = listener.accept();
                s.setTcpNoDelay(true);
                synchronized (sockets) { sockets.add(s); }
                Thread t = new Thread(new Runnable() { public void run() { serve(s); } }, "stand-in-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Stops listening and drops every open connection, as a server that goes away does. */
    public void close() throws IOException {
        closed = true;
        listener.close();
        synchronized (sockets) {
            for (Iterator i = sockets.iterator(); i.hasNext();) ((Socket) i.next()).close();
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("port", 7555).intValue();
        MessageServer server = new MessageServer(port);
        System.out.println("Stand-in message server listening on localhost:" + server.getPort());
        server.run();
    }

    // ------------------------------------------------------------------ model

    static class Msg {
        final byte[] raw;           // envelope and body as the producer sent them
        long seq;
        Producer producer;
        Destination dest;
        Hashtable jms, user;
        Set deliveredTo = new HashSet(); // the queue, or each topic subscription, it went to

        Msg(byte[] raw) { this.raw = raw; }

        long publishSeq() { return readLong(raw, 24); }

        void parseProperties() {
            if (jms != null) return;
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(raw, ENVELOPE, raw.length - ENVELOPE));
                STCMessage m = new STCMessage();
                STCMessage.getStringFromStream(in);
                m.getFromStream(in);
                jms = m.getJMSProperties();
                user = m.getUserProperties();
            } catch (IOException e) {
                jms = new Hashtable();
                user = new Hashtable();
            }
        }
    }

    static class Destination {
        final String name;
        final boolean topic;
        long nextSeq = 1;
        final LinkedList queue = new LinkedList();   // queue messages waiting, in seq order
        final List consumers = new ArrayList();      // active consumers

        Destination(String name, boolean topic) { this.name = name; this.topic = topic; }
    }

    class Session {
        final long id;
        final boolean transacted;
        final Conn conn;
        final Map consumers = new HashMap();   // Long pubSubId -> Consumer
        final Map producers = new HashMap();   // Long pubSubId -> Producer
        final List pending = new ArrayList();  // Msg held until commit
        final Map links = new HashMap();       // consumer id -> main Session (SERVER)

        Session(long id, boolean transacted, Conn conn) { this.id = id; this.transacted = transacted; this.conn = conn; }
    }

    /** What becomes of a held message: ROUTE, DROP or the prepared Branch it belongs to. */
    static final Object ROUTE = "route", DROP = "drop";

    static class Producer {
        long id;
        Session session;
        Destination dest;
        boolean existingTemp;
        // publish numbers already committed, rolled back or prepared, by the highest number of
        // each step: a message that reaches the server after its step still follows it
        final TreeMap settled = new TreeMap();
    }

    class Consumer {
        long id;
        Session session;
        Destination dest;
        BooleanExpression selector;
        Durable durable;
        int requests;
        final List unacked = new ArrayList();
        Conn conn;
    }

    static class Durable {
        final String name;
        final Destination dest;
        final BooleanExpression selector;
        final List kept = new ArrayList();
        Consumer active;
        int closing;    // closed subscribers whose unacknowledged messages are not back yet

        Durable(String name, Destination dest, BooleanExpression selector) { this.name = name; this.dest = dest; this.selector = selector; }
    }

    /** Work of a prepared XA branch. */
    static class Branch {
        Object outcome;
        final byte[] xid;
        final List publish = new ArrayList();
        final List acked = new ArrayList();

        Branch(byte[] xid) { this.xid = xid; }
    }

    /** One client TCP connection; writes are whole messages under the connection's lock. */
    class Conn {
        final Socket socket;
        final DataInputStream in;
        final OutputStream out;

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            in = new DataInputStream(new java.io.BufferedInputStream(socket.getInputStream()));
            out = socket.getOutputStream();
        }

        synchronized void write(byte[] bytes) {
            try {
                out.write(bytes);
                out.flush();
            } catch (IOException e) {
                // the reader thread of this connection sees the failure and cleans up
            }
        }
    }

    // ------------------------------------------------------------------ wire helpers

    static long readLong(byte[] b, int off) {
        long v = 0;
        for (int i = 0; i < 8; i++) v = (v << 8) | (b[off + i] & 0xFF);
        return v;
    }

    static void putLong(byte[] b, int off, long v) {
        for (int i = 7; i >= 0; i--) { b[off + i] = (byte) v; v >>= 8; }
    }

    /** An envelope of the given type whose length covers the body that follows. */
    static byte[] envelope(int type, int bodyLength) {
        byte[] e = new byte[ENVELOPE];
        e[0] = 1;
        e[1] = 4; e[2] = 5; e[3] = 3;
        e[5] = 100;
        e[6] = (byte) type;
        putLong(e, 8, ENVELOPE + bodyLength);
        return e;
    }

    static byte[] message(int type, byte[] body) {
        byte[] e = envelope(type, body.length);
        byte[] all = Arrays.copyOf(e, ENVELOPE + body.length);
        System.arraycopy(body, 0, all, ENVELOPE, body.length);
        return all;
    }

    static byte[] ack(boolean status, int errorCode) {
        return message(ACKNOWLEDGE, errorCode == 0 ? new byte[] {0, (byte) (status ? 1 : 0)}
                : new byte[] {1, (byte) (status ? 1 : 0), (byte) errorCode});
    }

    static byte[] marker(long seq) {
        byte[] e = envelope(DATA, 0);
        putLong(e, 16, seq);
        return e;
    }

    static String readName(DataInputStream in) throws IOException {
        StringBuffer sb = new StringBuffer();
        int c;
        while ((c = in.readUnsignedByte()) != 0) sb.append((char) c);
        return sb.toString();
    }

    // ------------------------------------------------------------------ connection loop

    void serve(Socket s) {
        Conn conn = null;
        Object owner = null;
        try {
            conn = new Conn(s);
            while (true) {
                byte[] env = new byte[ENVELOPE];
                conn.in.readFully(env);
                int type = env[6];
                int bodyLength = (int) (readLong(env, 8) - ENVELOPE);
                byte[] body = new byte[bodyLength];
                conn.in.readFully(body);
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
                if (type == PING && owner != null) {
                    pings++;    // read and ignored
                    continue;
                }
                synchronized (lock) {
                    if (owner == null) owner = open(conn, type, in);
                    else if (owner instanceof Session) onSession((Session) owner, type, in);
                    else if (owner instanceof Producer) onProducer((Producer) owner, conn, type, env, body, in);
                    else onConsumer((Consumer) owner, type, in);
                }
            }
        } catch (IOException e) {
            // connection closed
        } finally {
            synchronized (lock) { closed(owner); }
            synchronized (sockets) { sockets.remove(s); }
            try { s.close(); } catch (IOException e) { }
        }
    }

    Object open(Conn conn, int type, DataInputStream in) throws IOException {
        if (type == SESSION) {
            in.readLong();
            boolean transacted = in.readByte() != 0;
            byte isTopic = in.readByte();
            Session session = new Session(nextSessionId++, transacted, conn);
            sessions.put(new Long(session.id), session);
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            d.writeLong(session.id);
            d.writeByte(transacted ? 1 : 0);
            d.writeByte(isTopic);
            d.writeInt(1);
            byte[] host = new byte[80];
            System.arraycopy("localhost".getBytes("ISO-8859-1"), 0, host, 0, 9);
            d.write(host);
            conn.write(message(SESSION, b.toByteArray()));
            return session;
        }
        if (type == PUBLISH) {
            Producer p = new Producer();
            p.session = (Session) sessions.get(new Long(in.readLong()));
            p.id = in.readLong();
            if (!point(p, in)) {
                conn.write(ack(false, 102));
                return null;
            }
            p.session.producers.put(new Long(p.id), p);
            conn.write(ack(true, 0));
            return p;
        }
        if (type == SUBSCRIBE) return subscribe(conn, in);
        throw new IOException("unexpected first message " + type);
    }

    /** Reads isTopic, existingTemp and name; false when an existing temporary one is gone. */
    boolean point(Producer p, DataInputStream in) throws IOException {
        boolean topic = in.readBoolean();
        p.existingTemp = in.readBoolean();
        String name = readName(in);
        if (p.existingTemp && destination(name, topic, false) == null) return false;
        p.dest = destination(name, topic, true);
        return true;
    }

    Destination destination(String name, boolean topic, boolean create) {
        String key = (topic ? "T:" : "Q:") + name;
        Destination d = (Destination) destinations.get(key);
        if (d == null && create) {
            d = new Destination(name, topic);
            destinations.put(key, d);
        }
        return d;
    }

    Object subscribe(Conn conn, DataInputStream in) throws IOException {
        Session session = (Session) sessions.get(new Long(in.readLong()));
        Consumer c = new Consumer();
        c.id = in.readLong();
        in.readLong();
        in.readLong();
        long selectorLength = in.readLong();
        boolean durable = in.readByte() != 0;
        boolean topic = in.readByte() != 0;
        String name = readName(in);
        String durableName = durable ? readName(in) : null;
        String selector = in.available() > 0 ? readName(in) : null;
        try {
            c.selector = selectorLength > 0 && selector.trim().length() > 0 ? SelectorParser.parse(selector) : null;
        } catch (Exception e) {
            conn.write(ack(false, 103));
            return null;
        }
        c.session = session;
        c.conn = conn;
        c.dest = destination(name, topic, true);
        if (durable) {
            Durable d = (Durable) durables.get(durableName);
            awaitInactive(d, session);
            if (d != null && d.active != null) {
                conn.write(ack(false, 105));
                return null;
            }
            if (d == null) {
                d = new Durable(durableName, c.dest, c.selector);
                durables.put(durableName, d);
            }
            c.durable = d;
            d.active = c;
        }
        session.consumers.put(new Long(c.id), c);
        c.dest.consumers.add(c);
        conn.write(ack(true, 0));
        if (c.durable != null) {
            List kept = new ArrayList(c.durable.kept);
            c.durable.kept.clear();
            for (Iterator i = kept.iterator(); i.hasNext();) deliver(c, (Msg) i.next());
        }
        return c;
    }

    /**
     * A subscriber of the same session may have been closed by the client with its connection end
     * not read yet, and a closed one's messages may not be back yet: wait a moment for them.
     */
    void awaitInactive(Durable d, Session s) {
        long until = System.currentTimeMillis() + 500;
        try {
            while (d != null && (d.active != null && d.active.session == s || d.closing > 0) && System.currentTimeMillis() < until) lock.wait(20);
        } catch (InterruptedException e) {
        }
    }

    void closed(Object owner) {
        if (owner instanceof Consumer) {
            final Consumer c = (Consumer) owner;
            c.dest.consumers.remove(c);
            if (c.durable != null && c.durable.active == c) c.durable.active = null;
            if (c.durable != null) c.durable.closing++;
            lock.notifyAll();
            // an acknowledge the client wrote on its session connection before it closed this
            // one may still be on its way: the consumer's messages go back a little later
            timer.schedule(new TimerTask() {
                public void run() {
                    synchronized (lock) {
                        if (c.session.consumers.get(new Long(c.id)) == c) c.session.consumers.remove(new Long(c.id));
                        putBack(c, new ArrayList(c.unacked));
                        c.unacked.clear();
                        if (c.durable != null) c.durable.closing--;
                        lock.notifyAll();
                    }
                }
            }, 200);
        } else if (owner instanceof Producer) {
            // a transacted producer's held messages stay with the session until commit
        } else if (owner instanceof Session) {
            Session s = (Session) owner;
            sessions.remove(new Long(s.id));
        }
    }

    // ------------------------------------------------------------------ producers

    void onProducer(Producer p, Conn conn, int type, byte[] env, byte[] body, DataInputStream in) throws IOException {
        if (type == PUBLISH) {
            in.readLong();
            in.readLong();
            point(p, in);
            return;
        }
        if (type != DATA) throw new IOException("unexpected producer message " + type);
        boolean reply = !p.session.transacted || p.existingTemp;
        if (p.existingTemp && destination(p.dest.name, p.dest.topic, false) == null) {
            conn.write(ack(false, 102));
            return;
        }
        byte[] raw = new byte[env.length + body.length];
        System.arraycopy(env, 0, raw, 0, env.length);
        System.arraycopy(body, 0, raw, env.length, body.length);
        Msg m = new Msg(raw);
        m.dest = p.dest;
        if (p.session.transacted) {
            m.producer = p;
            Map.Entry step = p.settled.ceilingEntry(new Long(m.publishSeq()));
            if (step == null) p.session.pending.add(m);
            else settle(step.getValue(), m);
        } else {
            route(m);
        }
        if (reply) conn.write(ack(true, 0));
    }

    void route(Msg m) {
        Destination d = m.dest;
        m.seq = d.nextSeq++;
        if (d.topic) {
            for (Iterator i = new ArrayList(d.consumers).iterator(); i.hasNext();) {
                Consumer c = (Consumer) i.next();
                if (matches(c.selector, m)) deliver(c, m);
            }
            for (Iterator i = durables.values().iterator(); i.hasNext();) {
                Durable du = (Durable) i.next();
                if (du.active == null && du.dest == d && matches(du.selector, m)) du.kept.add(m);
            }
        } else {
            d.queue.add(m);
            dispatch(d);
        }
    }

    // ------------------------------------------------------------------ consumers

    void onConsumer(Consumer c, int type, DataInputStream in) throws IOException {
        if (type != REQUEST) throw new IOException("unexpected consumer message " + type);
        int mode = in.readInt();
        if (mode == 2) {
            Msg m = takeFor(c);
            if (m != null) deliver(c, m);
            else c.conn.write(marker(-2));
        } else {
            c.requests++;
            dispatch(c.dest);
        }
    }

    void dispatch(Destination d) {
        if (d.topic) return;
        boolean progress = true;
        while (progress) {
            progress = false;
            for (Iterator i = new ArrayList(d.consumers).iterator(); i.hasNext();) {
                Consumer c = (Consumer) i.next();
                if (c.requests <= 0) continue;
                Msg m = takeFor(c);
                if (m == null) continue;
                c.requests--;
                deliver(c, m);
                // round robin: the consumer just served goes to the end
                d.consumers.remove(c);
                d.consumers.add(c);
                progress = true;
                break;
            }
        }
    }

    Msg takeFor(Consumer c) {
        for (Iterator i = c.dest.queue.iterator(); i.hasNext();) {
            Msg m = (Msg) i.next();
            if (matches(c.selector, m)) {
                i.remove();
                return m;
            }
        }
        return null;
    }

    void deliver(Consumer c, Msg m) {
        c.unacked.add(m);
        byte[] copy = (byte[]) m.raw.clone();
        putLong(copy, 16, m.seq);
        if (!m.deliveredTo.add(!c.dest.topic ? m.dest : c.durable != null ? (Object) c.durable : c)) markRedelivered(copy);
        c.conn.write(copy);
    }

    /** Sets the JMS section's "RD" Boolean, which the producer wrote, true in place: no length changes. */
    static void markRedelivered(byte[] copy) {
        Position body = new Position(copy);
        DataInputStream in = new DataInputStream(body);
        try {
            STCMessage.getStringFromStream(in); // message class
            STCMessage.getStringFromStream(in); // JMS section label
            for (int n = in.readInt(); n > 0; n--) {
                String name = STCMessage.getCharStringFromStream(in, null);
                Object value = STCMessage.getObjectFromStream(in, null);
                if (name.equals("RD") && value instanceof Boolean) copy[body.at() - 1] = 1;
            }
        } catch (IOException e) {
        }
    }

    static class Position extends ByteArrayInputStream {
        Position(byte[] raw) { super(raw, ENVELOPE, raw.length - ENVELOPE); }
        int at() { return pos; }
    }

    /** Unacknowledged messages go back: to the queue in order, or again to a topic subscriber. */
    void putBack(Consumer c, List msgs) {
        for (Iterator i = msgs.iterator(); i.hasNext();) {
            Msg m = (Msg) i.next();
            if (!m.dest.topic) insertBySeq(m.dest.queue, m);
            else if (c.durable != null && c.durable.active == null) insertBySeq(c.durable.kept, m);
            else if (c.durable != null && c.durable.active != null && c.durable.active != c) deliver(c.durable.active, m);
        }
        if (!msgs.isEmpty() && !c.dest.topic) dispatch(c.dest);
    }

    static void insertBySeq(List queue, Msg m) {
        int at = 0;
        while (at < queue.size() && ((Msg) queue.get(at)).seq < m.seq) at++;
        queue.add(at, m);
    }

    boolean matches(BooleanExpression selector, final Msg m) {
        if (selector == null) return true;
        m.parseProperties();
        try {
            return selector.matches(new Filterable() {
                public Object getBodyAs(Class type) { return null; }
                public Object getLocalConnectionId() { return null; }
                public Object getProperty(SimpleString name) { return property(m, name.toString()); }
            });
        } catch (Exception e) {
            return false;
        }
    }

    static final String[][] HEADERS = {
        {"JMSPriority", "PR"}, {"JMSType", "TY"}, {"JMSCorrelationID", "CI"}, {"JMSMessageID", "MI"},
        {"JMSTimestamp", "TS"}, {"JMSExpiration", "EX"}, {"JMSRedelivered", "RD"},
        {"JMSXDeliveryCount", "XDC"}, {"JMSXGroupID", "XGID"}, {"JMSXGroupSeq", "XGS"}};

    static Object property(Msg m, String name) {
        if (name.equals("JMSDeliveryMode")) {
            Object mode = m.jms.get("DM");
            return mode == null ? null : (((Integer) mode).intValue() == 2 ? "PERSISTENT" : "NON_PERSISTENT");
        }
        for (int i = 0; i < HEADERS.length; i++) {
            if (HEADERS[i][0].equals(name)) return m.jms.get(HEADERS[i][1]);
        }
        Object v = m.user.get(name);
        return v instanceof Character ? v.toString() : v;
    }

    // ------------------------------------------------------------------ sessions

    void onSession(Session s, int type, DataInputStream in) throws IOException {
        switch (type) {
            case COMMIT: {
                int subtype = in.readByte();
                byte[] xid = subtype >= 1 && subtype <= 3 ? readXid(in) : null;
                List pairs = pairs(in);
                if (subtype == 0) {
                    commit(s, pairs);
                    if (s.transacted) s.conn.write(ack(true, 0));
                } else if (subtype == 1) {
                    Branch b = new Branch(xid);
                    take(s, pairs, b, b.acked);
                    prepared.put(key(xid), b);
                    s.conn.write(ack(true, 0));
                } else if (subtype == 2) {
                    Branch b = (Branch) prepared.remove(key(xid));
                    if (b == null) commit(s, pairs);
                    else {
                        b.outcome = ROUTE;
                        for (Iterator i = b.publish.iterator(); i.hasNext();) route((Msg) i.next());
                    }
                    s.conn.write(ack(true, 0));
                } else if (subtype == 3) {
                    Branch b = (Branch) prepared.remove(key(xid));
                    if (b != null) b.outcome = DROP;
                    rollback(s, pairs, b);
                    s.conn.write(ack(true, 0));
                } else if (subtype == 5) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    bytes.write(new byte[] {2, 1, 0});
                    for (Iterator i = prepared.values().iterator(); i.hasNext();) bytes.write(((Branch) i.next()).xid);
                    s.conn.write(message(ACKNOWLEDGE, bytes.toByteArray()));
                }
                return;
            }
            case ROLLBACK:
                rollback(s, pairs(in), null);
                if (s.transacted) s.conn.write(ack(true, 0));
                return;
            case UNSUBSCRIBE: {
                in.skipBytes(40);
                in.readByte();
                in.readByte();
                readName(in);
                Durable d = (Durable) durables.get(readName(in));
                awaitInactive(d, s);
                boolean ok = d != null && d.active == null;
                if (ok) durables.remove(d.name);
                s.conn.write(ack(ok, ok ? 0 : 102));
                return;
            }
            case DELETETEMPORARY: {
                in.readBoolean();
                in.readBoolean();
                // the client sends isTopic false for both kinds: the name decides
                String name = readName(in);
                destinations.remove("Q:" + name);
                destinations.remove("T:" + name);
                return;
            }
            case SERVER: {
                in.readLong();
                Session main = (Session) sessions.get(new Long(in.readLong()));
                s.links.put(new Long(in.readLong()), main);
                s.conn.write(ack(main != null, main != null ? 0 : 102));
                return;
            }
            default:
                throw new IOException("unexpected session message " + type);
        }
    }

    /** The XID bytes as CommitIMessage.pushXid wrote them, length short included. */
    static byte[] readXid(DataInputStream in) throws IOException {
        int length = in.readShort();
        byte[] xid = new byte[2 + length];
        xid[0] = (byte) (length >> 8);
        xid[1] = (byte) length;
        in.readFully(xid, 2, length);
        return xid;
    }

    static String key(byte[] xid) {
        return Arrays.toString(xid);
    }

    static List pairs(DataInputStream in) throws IOException {
        List pairs = new ArrayList();
        while (in.available() >= 16) pairs.add(new long[] {in.readLong(), in.readLong()});
        return pairs;
    }

    /**
     * Settles what the pairs name: a producer's held messages up to its number go to target, and
     * a consumer's delivered messages up to its number are acknowledged into acked (none when
     * target is DROP).
     */
    void take(Session s, List pairs, Object target, List acked) {
        for (Iterator i = pairs.iterator(); i.hasNext();) {
            long[] pair = (long[]) i.next();
            Long id = new Long(pair[0]);
            Session main = (Session) s.links.get(id);
            Consumer c = (Consumer) (main != null ? main : s).consumers.get(id);
            Producer p = main == null ? (Producer) s.producers.get(id) : null;
            if (p != null) {
                Long upTo = new Long(pair[1]);
                if (p.settled.isEmpty() || upTo.compareTo((Long) p.settled.lastKey()) > 0) p.settled.put(upTo, target);
                for (Iterator m = s.pending.iterator(); m.hasNext();) {
                    Msg msg = (Msg) m.next();
                    if (msg.producer == p && msg.publishSeq() <= pair[1]) {
                        m.remove();
                        settle(target, msg);
                    }
                }
            } else if (c != null && target != DROP) {
                for (Iterator m = c.unacked.iterator(); m.hasNext();) {
                    Msg msg = (Msg) m.next();
                    if (msg.seq <= pair[1]) {
                        m.remove();
                        acked.add(msg);
                    }
                }
            }
        }
    }

    void settle(Object target, Msg m) {
        if (target instanceof Branch && ((Branch) target).outcome != null) target = ((Branch) target).outcome;
        if (target == ROUTE) route(m);
        else if (target instanceof Branch) ((Branch) target).publish.add(m);
    }

    void commit(Session s, List pairs) {
        take(s, pairs, ROUTE, new ArrayList());
    }

    /** Drops held work, then for each consumer sends the -1 marker and gives back the rest. */
    void rollback(Session s, List pairs, Branch b) {
        take(s, pairs, DROP, null);
        List consumers = new ArrayList(s.consumers.values());
        for (Iterator i = consumers.iterator(); i.hasNext();) ((Consumer) i.next()).conn.write(marker(-1));
        if (b != null) {
            for (Iterator i = b.acked.iterator(); i.hasNext();) {
                Msg m = (Msg) i.next();
                if (!m.dest.topic) insertBySeq(m.dest.queue, m);
            }
        }
        for (Iterator i = consumers.iterator(); i.hasNext();) {
            Consumer c = (Consumer) i.next();
            List back = new ArrayList(c.unacked);
            c.unacked.clear();
            if (c.dest.topic) {
                for (Iterator m = back.iterator(); m.hasNext();) deliver(c, (Msg) m.next());
            } else {
                putBack(c, back);
            }
        }
        if (b != null) {
            for (Iterator i = b.acked.iterator(); i.hasNext();) dispatch(((Msg) i.next()).dest);
        }
    }
}
