/*
 * Stand-in for the casino server, which cannot be had: a plain HTTP server on this machine that
 * answers what SyncThread sends (see ../shared/PROTOCOL.md). It decrypts the client's packets
 * (RSA with the private half of the key whose public half is in /e, then AES-256 with the
 * session key the client sends), keeps accounts and sessions in memory, deals money rounds from
 * a shuffled shoe and settles them by plain rules (the dealer stands on 17). An unfinished round
 * stays with its account and comes back at the next login.
 *
 * Start: java stubs/CasinoServer.java [port]   (default 8642; game.jad's M points at it)
 * Account "demo", password "demo" exists from the start; others can register.
 */

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.RSAPrivateKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class CasinoServer {

    static final BigInteger MODULUS = new BigInteger(
        "934fc469d7c569ecd008699e8600c418f6479bf9d700c0d3b283dacada4da023"
        + "53966d7deb866da3294adad5ced49800247ae6e50e2eef07be6bed564f857de3"
        + "b34a44fe90640f508153710b19269609b197ba7913f623b15c84170fcb17f522"
        + "d7541ff2b54fdc937c1fa631e947c775bbe90dee05576970a7a7a8807409c4df", 16);
    static final BigInteger PRIVATE_EXPONENT = new BigInteger(
        "1e2cd2467e10edb4391ee807b55a55d0e92ddcf8edfe350188493319a7630c41"
        + "003fc998e81466c3ebd2ee05aaf2e859eb1f13c9eac0596d4427d67b7e1991a2"
        + "31c39c40d6babaf5f1633266203d1fb089c77642741c1ac4bc90b2cc59233edd"
        + "161fdb55ee111ae1dc67d0708723ebb89a20f1d007fc3bfa3a6dc9b7b698b045", 16);

    /** Record tags, as DataRecord writes them: type in bits 16 and up, id below */
    static final int RESULT = 0x40000, SEQUENCE = 0x40001, COMMAND = 0x10000, ROUND = 0x10200, ACTIONS = 0x40203,
        HAND = 0x110200, ACCOUNT = 0xC0001, PASSWORD = 0xC0002, NAME = 0xC0004, LINK_OFFER = 0xC0005, TOKEN = 0xC0010,
        SESSION_KEY = 0x1100FF, LOGGED_IN = 0x8, BALANCE = 0x80020, ROUND_BALANCE = 0x80022, CHIPS = 0x110020,
        MINIMUM = 0x40020, MAXIMUM = 0x40021, ACCOUNT_MENU = 0x1C0003, LINES = 0x1C0000, CHOICE = 0x40042,
        LOBBY_KEYS = 0x40041, LOBBY_SCREEN = 0x10042, FORM_ITEM = 0x1C0100, NEWS_OFFERED = 0x2, ROUND_OPEN = 0x10045,
        END = 0x7F;

    /** Commands of 0x10000: log in, show the registration form, register, account menu choice, casino news, answers */
    static final int LOG_IN = 0, REGISTER_FORM = 0x4C, REGISTER = 0x4D, ACCOUNT_CHOICE = 0x4F, NEWS = 0x5C, YES = 115, NO = 114;

    static final int[] CHIP_VALUES = { 100, 500, 1000, 2500, 5000, 10000 };
    static final int MIN_STAKE = 100, MAX_STAKE = 50000;

    static class Account {
        String password, name;
        long balance = 100000;
        /** The money round: dealer, hand and split hand; open while the dealer holds one card */
        byte[][] hands;
    }

    static class Session {
        byte[] key;
        Account account;
        String question;
        boolean tableNews;
        List<Integer> shoe = new ArrayList<Integer>();
    }

    final Map<String, Account> accounts = new HashMap<String, Account>();
    final Map<String, Session> sessions = new HashMap<String, Session>();
    final SecureRandom random = new SecureRandom();
    HttpServer http;

    public static void main(String[] args) throws IOException {
        CasinoServer server = new CasinoServer();
        int port = server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8642);
        System.out.println("Stand-in casino server on http://127.0.0.1:" + port + "/p");
    }

    /** Starts on the port (0 for any free one) of this machine's loopback; returns the port */
    public int start(int port) throws IOException {
        Account demo = new Account();
        demo.password = "demo";
        demo.name = "Demo";
        accounts.put("demo", demo);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** A record: its tag and its number or object */
    static class Record {
        int tag;
        long number;
        Object value;

        Record(int tag, long number, Object value) {
            this.tag = tag;
            this.number = number;
            this.value = value;
        }
    }

    static Record find(List<Record> records, int tag) {
        for (Record r : records) if (r.tag == tag) return r;
        return null;
    }

    static long number(List<Record> records, int tag, long otherwise) {
        Record r = find(records, tag);
        return r == null ? otherwise : r.number;
    }

    static String text(List<Record> records, int tag) {
        Record r = find(records, tag);
        return r == null || r.value == null ? "" : ((String) r.value).trim();
    }

    /** Reads records in DataRecord's format up to the end tag */
    static List<Record> read(byte[] bytes) throws IOException {
        List<Record> records = new ArrayList<Record>();
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(bytes));
        while (in.available() >= 3) {
            int tag = in.read() << 16 | in.readUnsignedShort();
            if (tag == END) break;
            Record r = new Record(tag, 0, null);
            switch (tag >> 16) {
                case 0x01: r.number = in.readByte(); break;
                case 0x02: r.number = in.readShort(); break;
                case 0x04: r.number = in.readInt(); break;
                case 0x08: r.number = in.readLong(); break;
                case 0x0C: r.value = in.readUTF(); break;
                case 0x11: byte[] b = new byte[in.readUnsignedShort()]; in.readFully(b); r.value = b; break;
                case 0x1C: String[] s = new String[in.readUnsignedShort()];
                    for (int i = 0; i < s.length; i++) s[i] = in.readUTF();
                    r.value = s; break;
                default: break;
            }
            records.add(r);
        }
        return records;
    }

    /** Writes records in DataRecord's format, the end tag last */
    static byte[] write(List<Record> records) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (Record r : records) {
            out.write(r.tag >> 16);
            out.writeShort(r.tag);
            switch (r.tag >> 16) {
                case 0x01: out.write((int) r.number); break;
                case 0x02: out.writeShort((int) r.number); break;
                case 0x04: out.writeInt((int) r.number); break;
                case 0x08: out.writeLong(r.number); break;
                case 0x0C: out.writeUTF((String) r.value); break;
                case 0x11: out.writeShort(((byte[]) r.value).length); out.write((byte[]) r.value); break;
                case 0x1C: out.writeShort(((String[]) r.value).length);
                    for (String s : (String[]) r.value) out.writeUTF(s);
                    break;
                default: break;
            }
        }
        out.write(0);
        out.writeShort(END);
        return bytes.toByteArray();
    }

    /** RSA blocks of 128 bytes, PKCS#1 v1.5 type 2, in the order the client writes them */
    static byte[] rsaDecrypt(byte[] packet) throws Exception {
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateKeySpec(MODULUS, PRIVATE_EXPONENT));
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, key);
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        for (int i = 0; i + 128 <= packet.length; i += 128) plain.write(rsa.doFinal(packet, i, 128));
        return plain.toByteArray();
    }

    static byte[] aes(int mode, byte[] key, byte[] data) throws Exception {
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(mode, new SecretKeySpec(key, "AES"));
        return aes.doFinal(data, 0, data.length / 16 * 16);
    }

    static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    static String base64Digits(int value, int count) {
        StringBuilder digits = new StringBuilder();
        for (int i = count - 1; i >= 0; i--) digits.append(ALPHABET.charAt(value >> (6 * i) & 63));
        return digits.toString();
    }

    /** One request: "E token type" + three base64 digits of length + base64 of the packet */
    void handle(HttpExchange exchange) throws IOException {
        byte[] reply;
        int status = 200;
        try {
            InputStream in = exchange.getRequestBody();
            String body = new String(readAll(in), "ISO-8859-1");
            int space = body.indexOf(' ', 2);
            String token = body.substring(2, space);
            char type = body.charAt(space + 1);
            int length = 0;
            for (int i = 0; i < 3; i++) length = length << 6 | ALPHABET.indexOf(body.charAt(space + 2 + i));
            byte[] packet = Base64.getDecoder().decode(body.substring(space + 5, space + 5 + length));

            Session session;
            synchronized (this) {
                session = sessions.get(token);
            }
            byte[] plain;
            if (type == 'P') {
                plain = rsaDecrypt(packet);
            } else if (session != null) {
                plain = aes(Cipher.DECRYPT_MODE, session.key, packet);
            } else {
                throw new IOException("no session " + token);
            }
            List<Record> request = read(plain);
            if (session == null) {
                session = new Session();
                token = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
                synchronized (this) {
                    sessions.put(token, session);
                }
            }
            Record key = find(request, SESSION_KEY);
            if (key != null) session.key = (byte[]) key.value;

            List<Record> answer = new ArrayList<Record>();
            answer.add(new Record(RESULT, 0, null));
            answer.add(new Record(SEQUENCE, number(request, SEQUENCE, 0) + 1, null));
            answer.add(new Record(TOKEN, 0, token));
            synchronized (session) {
                answer(session, request, answer);
            }
            byte[] records = write(answer);
            byte[] padded = new byte[(records.length + 15) / 16 * 16];
            System.arraycopy(records, 0, padded, 0, records.length);
            String text = Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, session.key, padded));
            reply = (base64Digits(1, 2) + "A" + base64Digits(text.length(), 3) + text).getBytes("ISO-8859-1");
        } catch (Exception e) {
            status = 400;
            reply = String.valueOf(e).getBytes("UTF-8");
        }
        exchange.sendResponseHeaders(status, reply.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply);
        out.close();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        return bytes.toByteArray();
    }

    static void result(List<Record> answer, int code) {
        answer.get(0).number = code;
    }

    static void message(List<Record> answer, String header, String text) {
        answer.add(new Record(LINES, 0, new String[] { header, text }));
    }

    /** Adds what the client reads for the request's command */
    void answer(Session session, List<Record> request, List<Record> answer) {
        Record round = find(request, ROUND);
        if (round != null) {
            if (session.account == null) {
                result(answer, -401);
                return;
            }
            play(session, (int) round.number, request, answer);
            return;
        }
        int command = (int) number(request, COMMAND, -1);
        if (command == LOG_IN) {
            Account account = accounts.get(text(request, ACCOUNT));
            if (account == null || !account.password.equals(text(request, PASSWORD))) {
                result(answer, -3);
                message(answer, "Login refused", "Wrong account or password.");
                return;
            }
            logIn(session, text(request, ACCOUNT), account, answer);
        } else if (command == REGISTER_FORM) {
            result(answer, -2);
            answer.add(new Record(FORM_ITEM, 0, new String[] { "1", "" + ACCOUNT, "Account", "", "Letters and digits", "20", "7", "" }));
            answer.add(new Record(FORM_ITEM, 0, new String[] { "1", "" + PASSWORD, "Password, four characters or more", "", "", "20", "7", "*" }));
            answer.add(new Record(FORM_ITEM, 0, new String[] { "1", "" + NAME, "Name at the table", "", "", "16", "7", "" }));
            answer.add(new Record(FORM_ITEM, 0, new String[] { "4", "" + COMMAND, "Register", "" + REGISTER }));
        } else if (command == REGISTER) {
            String name = text(request, ACCOUNT);
            if (name.length() == 0 || accounts.containsKey(name) || text(request, PASSWORD).length() < 4) {
                result(answer, -3);
                message(answer, "Not registered", "That account is taken, or the password is too short.");
                return;
            }
            Account account = new Account();
            account.password = text(request, PASSWORD);
            account.name = text(request, NAME).length() > 0 ? text(request, NAME) : name;
            accounts.put(name, account);
            logIn(session, name, account, answer);
        } else if (session.account == null) {
            result(answer, -401);
        } else if (command == NEWS) {
            answer.add(new Record(LOGGED_IN, 0, null));
            message(answer, "Casino news", "The tables are open all night.");
        } else if (command == ACCOUNT_CHOICE) {
            choose(session, (int) number(request, CHOICE, 0), answer);
        } else if (command == YES && session.question != null) {
            if (session.question.equals("links")) {
                answer.add(new Record(LOBBY_KEYS, 0x6E016E01L, null));
                answer.add(new Record(LOBBY_SCREEN, 5, null));
                answer.add(new Record(LINES, 0, new String[] { "Links", "Rules", "Support",
                    "http://127.0.0.1/rules", "http://127.0.0.1/support" }));
            } else {
                answer.add(new Record(LOBBY_KEYS, 0x6E010000L, null));
                answer.add(new Record(LOBBY_SCREEN, 0, null));
                message(answer, "Lobby", "Welcome to the lobby, " + session.account.name + ".");
            }
            session.question = null;
        } else {
            answer.add(new Record(LOGGED_IN, 0, null));
            message(answer, "Casino", "Maybe later, then.");
            session.question = null;
        }
    }

    void logIn(Session session, String name, Account account, List<Record> answer) {
        session.account = account;
        answer.add(new Record(LOGGED_IN, 0, null));
        answer.add(new Record(ACCOUNT, 0, name));
        answer.add(new Record(NAME, 0, account.name));
        answer.add(new Record(BALANCE, account.balance, null));
        ByteArrayOutputStream chips = new ByteArrayOutputStream();
        chips.write(CHIP_VALUES.length);
        for (int value : CHIP_VALUES) for (int shift = 24; shift >= 0; shift -= 8) chips.write(value >> shift);
        answer.add(new Record(CHIPS, 0, chips.toByteArray()));
        answer.add(new Record(MINIMUM, MIN_STAKE, null));
        answer.add(new Record(MAXIMUM, MAX_STAKE, null));
        answer.add(new Record(ACCOUNT_MENU, 0, new String[] { "Account", "Balance", "Lobby", "Links", "Update", "Table news" }));
        answer.add(new Record(NEWS_OFFERED, 0, null));
        if (account.hands != null && account.hands[0][9] == 1) {
            answer.add(new Record(ROUND_OPEN, 0, null));
            round(account.hands, false, answer);
        }
    }

    /** The account menu: each entry answers with one kind of screen that replies open */
    void choose(Session session, int entry, List<Record> answer) {
        if (entry == 1 || entry == 2) {
            session.question = entry == 1 ? "lobby" : "links";
            message(answer, "Question", entry == 1 ? "Enter the lobby?" : "Show the casino's links?");
            return;
        }
        answer.add(new Record(LOGGED_IN, 0, null));
        if (entry == 3) {
            answer.add(new Record(LINK_OFFER, 0, "http://127.0.0.1/update"));
        } else if (entry == 4) {
            session.tableNews = true;
            message(answer, "Table news", "The next deal brings the table news.");
        } else {
            message(answer, "Balance", "Your balance is " + session.account.balance / 100 + "." + (session.account.balance % 100 < 10 ? "0" : "") + session.account.balance % 100);
        }
    }

    int draw(Session session) {
        if (session.shoe.size() < 20) {
            session.shoe.clear();
            for (int i = 0; i < 312; i++) session.shoe.add((i % 13 + 1) << 2 | i / 13 % 4);
            Collections.shuffle(session.shoe, random);
        }
        return session.shoe.remove(session.shoe.size() - 1);
    }

    /** Adds a card and sets the hard total (aces as 1) and the soft total (one ace as 11, 0 if none or over 21) */
    static void add(byte[] hand, int card) {
        hand[10 + hand[9]++] = (byte) card;
        int hard = 0;
        boolean ace = false;
        for (int i = 10; i < 10 + hand[9]; i++) {
            int rank = hand[i] >> 2;
            hard += rank > 10 ? 10 : rank;
            ace |= rank == 1;
        }
        hand[6] = (byte) hard;
        hand[7] = (byte) (ace && hard + 10 <= 21 ? hard + 10 : 0);
    }

    static int best(byte[] hand) {
        return hand[7] != 0 ? hand[7] : hand[6];
    }

    static int stake(byte[] hand) {
        return (hand[2] & 255) << 24 | (hand[3] & 255) << 16 | (hand[4] & 255) << 8 | hand[5] & 255;
    }

    static void stake(byte[] hand, int value) {
        for (int i = 0; i < 4; i++) hand[2 + i] = (byte) (value >> (24 - 8 * i));
    }

    /** A money round: 1 deals with the stake of the hand sent, 2 acts (2 stand, 4 hit, 8 double) */
    void play(Session session, int step, List<Record> request, List<Record> answer) {
        Account account = session.account;
        byte[][] hands = account.hands;
        boolean over;
        if (step == 1) {
            Record hand = find(request, HAND);
            int stake = hand == null ? 0 : stake((byte[]) hand.value);
            if (stake < MIN_STAKE || stake > MAX_STAKE || stake > account.balance) {
                result(answer, -3);
                message(answer, "Stake", "That stake is not allowed.");
                return;
            }
            account.balance -= stake;
            hands = account.hands = new byte[3][21];
            hands[1][0] = 1;
            hands[2][0] = 1;
            hands[2][1] = 1;
            stake(hands[1], stake);
            add(hands[1], draw(session));
            add(hands[0], draw(session));
            add(hands[1], draw(session));
            over = hands[1][7] == 21;
            if (session.tableNews) {
                message(answer, "Table news", "Tonight the dealer stands on every 17.");
                session.tableNews = false;
            }
        } else {
            if (hands == null || hands[0][9] > 1) {
                result(answer, -3);
                message(answer, "Round", "No round is open.");
                return;
            }
            int actions = (int) number(request, ACTIONS, 0);
            if ((actions & 8) != 0 && stake(hands[1]) <= account.balance) {
                account.balance -= stake(hands[1]);
                stake(hands[1], stake(hands[1]) * 2);
                add(hands[1], draw(session));
                over = true;
            } else if ((actions & 4) != 0) {
                add(hands[1], draw(session));
                over = hands[1][6] >= 21 || best(hands[1]) == 21;
            } else {
                over = true;
            }
        }
        if (over) settle(session);
        round(hands, over, answer);
        answer.add(new Record(ROUND_BALANCE, account.balance, null));
    }

    /** The round's records as Board reads them: the current hand, the moves offered and the three hands */
    static void round(byte[][] hands, boolean over, List<Record> answer) {
        int allowed = over ? 0 : 2 | 4 | (hands[1][9] == 2 ? 8 : 0);
        answer.add(new Record(ROUND, over ? 0 : 1, null));
        answer.add(new Record(ACTIONS, allowed, null));
        for (byte[] hand : hands) answer.add(new Record(HAND, 0, hand.clone()));
    }

    /** The dealer draws to 17 and the hand is paid: blackjack 3 to 2, a win double, a push the stake */
    void settle(Session session) {
        byte[][] hands = session.account.hands;
        byte[] player = hands[1], dealer = hands[0];
        boolean blackjack = player[9] == 2 && player[7] == 21;
        add(dealer, draw(session));
        while (!blackjack && player[6] <= 21 && best(dealer) < 17) add(dealer, draw(session));
        boolean dealerBlackjack = dealer[9] == 2 && dealer[7] == 21;
        int stake = stake(player), paid;
        if (player[6] > 21) {
            player[8] = 5;
            paid = 0;
        } else if (blackjack) {
            player[8] = (byte) (dealerBlackjack ? 3 : 1);
            paid = dealerBlackjack ? stake : stake * 5 / 2;
        } else if (dealerBlackjack || dealer[6] <= 21 && best(dealer) > best(player)) {
            player[8] = 4;
            paid = 0;
        } else if (dealer[6] <= 21 && best(dealer) == best(player)) {
            player[8] = 3;
            paid = stake;
        } else {
            player[8] = 2;
            paid = stake * 2;
        }
        session.account.balance += paid;
        stake(player, paid);
    }
}
