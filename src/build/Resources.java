import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the game's resources /e /t /a /g /i /s into the folder given as the argument. The
 * Maven build runs it at generate-resources (java src/build/Resources.java target/classes).
 * The screen script, the strings, the image slots and the tones below are plain data; the
 * formats are those that GameEngine.loadScript, GameMidlet.loadStrings, GameMidlet.loadImages
 * and Engine.loadSounds read.
 */
public class Resources {

    /** Screen shown after loading: the choice between money and fun */
    static final int FIRST_SCREEN = 125;

    /**
     * One screen a line: id, state code, then ops. keys: left target, left overlay, right target,
     * right overlay (op 0); menu: saved selection, targets (op 1); anim: transition bits (op 3);
     * box: x y w h in 128ths (op 0x20); strings: group (op 0x40); columns: count (op -18).
     */
    static final String SCRIPT = """
        10 -2 anim 0
        11 -2 anim 0
        12 -2 anim 0
        13 -2 anim 0
        14 -48 anim 0 keys -11 -1 118 -1 strings 14
        16 -15 box 8 0 112 127 keys -49 -1 0 -1
        17 -15 box 8 0 112 127 keys -49 -1 0 -1
        18 -15 box 8 0 112 127 keys -15 -1 -49 -1
        19 -15 box 8 0 112 127 keys -16 -1 -49 -1
        20 -15 box 8 0 112 127 keys -17 -1 -49 -1
        21 -15 box 8 0 112 127 keys -49 -1 0 -1
        32 -15 box 8 0 112 127 keys -127 -1 0 -1 strings 32
        33 -15 box 8 0 112 127 keys -116 -1 -48 -1 strings 28
        54 -33 keys -77 -1 -75 -1 strings 35
        55 -33 keys -71 -1 110 -1 strings 34
        56 -15 box 8 0 112 127 keys -77 -1 -75 -1 strings 36
        57 -15 box 8 0 112 127 keys 110 -1 0 -1 strings 27
        58 -48 keys -115 -1 118 -1 strings 14
        59 -16 keys -77 -1 -75 -1 strings 36
        60 -18 columns 2 keys -77 -1 -75 -1 strings 36
        61 -97 keys 124 -1 0 -1 strings 15
        62 -15 box 8 0 112 127 keys -48 -1 0 -1 strings 32
        63 -15 box 8 0 112 127 keys 110 -1 0 -1 strings 32
        64 -33 keys -77 -1 -75 -1 strings 36
        65 -19 columns 2 keys -77 -1 -75 -1 strings 36
        66 -48 keys -74 -1 118 -1 strings 14
        73 -15 box 8 0 112 127 keys 110 -1 0 -1 strings 32
        76 -15 box 8 0 112 127 keys -127 -1 0 -1 strings 25
        77 -15 box 8 0 112 127 keys -62 -1 -127 -1 strings 26
        90 -16 keys 0 -1 113 -1 strings 37
        91 -16 keys 0 -1 113 -1 strings 38
        92 -16 keys 0 -1 113 -1 strings 39
        105 -15 box 8 0 112 127 keys -48 -1 127 -1 strings 31
        109 -15 box 8 0 112 127 keys -14 -1 0 -1 strings 30
        110 -33 menu 0 -110 111 114 113 127 -50 keys 0 -1 -49 -1 strings 16
        111 -18 keys 0 -1 110 -1 strings 17
        112 -19 columns 2 keys 0 -1 113 -1 strings 19
        113 -33 menu 0 90 91 112 92 -119 keys 0 -1 110 -1 strings 18
        114 -65 keys 0 -1 110 -1 strings 20
        115 -15 box 8 0 112 127 keys 66 -1 58 -1 strings 33
        116 -15 box 8 0 112 127 keys 58 -1 0 -1 strings 29
        118 -15 box 8 0 112 127 keys -62 -1 -127 -1 strings 23
        120 -65 keys 123 -1 -62 -1 strings 22
        122 -15 box 8 0 112 127 keys -62 -1 -127 -1 strings 24
        123 -48 keys -123 -1 -122 -1 strings 14
        124 -65 keys 123 -1 -127 -1 strings 21
        125 -34 keys 0 -1 127 -1
        126 -1
        """;

    /** String groups by id: labels[0] is the header line; '^' takes a value, '|' breaks a line */
    static final String[][] STRINGS = {
        /* 0, screen 16 */ { "Table limit", "The stake may not be over ^." },
        /* 1, screen 17 */ { "Balance", "Your balance is too low for this." },
        /* 2, screen 18 */ { "Hit?", "You have ^. Take another card?" },
        /* 3, screen 19 */ { "Stand?", "You have only ^. Stand all the same?" },
        /* 4, screen 20 */ { "Double?", "You have ^. Double the stake for one more card?" },
        /* 5, screen 21 */ { "Minimum stake", "The stake must be at least ^." },
        /* 6-13, screens 22-29 */ { "Blackjack", " " }, { "Blackjack", " " }, { "Blackjack", " " }, { "Blackjack", " " },
        { "Blackjack", " " }, { "Blackjack", " " }, { "Blackjack", " " }, { "Blackjack", " " },
        /* 14, waiting for the server: status by connection state */
        { "Please wait", "Encrypting", "Connecting", "Reading the reply", "Done", "Trying again" },
        /* 15, screen 61 */ { "Security", "Press any ten keys: their timing seeds the encryption." },
        /* 16, game menu 110 (the last label stands for Account when not logged in) */
        { "Game menu", "Account", "History", "Settings", "Help", "Exit", "Leave table", "Log in" },
        /* 17, history 111 */ { "Stake", "Paid", "Hand", "Dealer", "Balance" },
        /* 18, help menu 113 */ { "Help", "Rules", "Keys", "Payout table", "About", "Casino news" },
        /* 19, payout table 112, two columns */
        { "Hand", "Pays", "Blackjack", "3 to 2", "Win", "1 to 1", "Insurance", "2 to 1", "Push", "Stake back",
          "Dealer", "Stands on 17" },
        /* 20, settings 114 */ { "Settings", "Confirm risky moves", "Fast animation", "Sound" },
        /* 21, login 124 */ { "Log in", "Register a new account", "Account", "Password", "", "Log in" },
        /* 22, form 120 */ { "Register" },
        /* 23, error 118 */ { "Error", "The request failed." },
        /* 24, screen 122 */ { "Not logged in", "The casino did not log you in." },
        /* 25, screen 76 */ { "No connection", "The casino could not be reached. Try again later." },
        /* 26, screen 77 */ { "Connection lost", "The connection to the casino was lost. Please log in again." },
        /* 27, screen 57 */ { "Not available", "This needs a login to the casino." },
        /* 28, screen 33 */ { "Link", "The casino offers a link. Open it?" },
        /* 29, screen 116 */ { "Link", "The link could not be opened." },
        /* 30, screen 109 */ { "Round restored", "Your unfinished round is back on the table." },
        /* 31, screen 105 */ { "Table left", "Your fun balance is back at 2000." },
        /* 32, messages from the casino */ { "Message", " " },
        /* 33, screen 115 */ { "Question", "Go on?" },
        /* 34, account menu 55 */ { "Account", "Balance" },
        /* 35, link list 54 */ { "Links" },
        /* 36, lobby screens */ { "Lobby", "Welcome." },
        /* 37, help page 90 */
        { "Rules", "Get closer to 21 than the dealer without going over.|"
          + "Cards count their face value, kings, queens and jacks count 10, an ace counts 1 or 11.||"
          + "Place a stake with the chips, then deal. You and the dealer get two cards each, "
          + "one of the dealer's face down.|"
          + "Hit takes another card, stand keeps your hand. Double doubles the stake for exactly one "
          + "more card. Split makes two hands of a pair, each with the first stake.|"
          + "When the dealer shows an ace you may insure for half your stake.||"
          + "The dealer draws to 16 and stands on 17. A hand over 21 is bust and loses at once.||"
          + "Six decks are shuffled for every round." },
        /* 38, help page 91 */
        { "Keys", "Left and right (4 and 6) choose a chip or a move.|"
          + "Up (2) adds the chip to the stake, down (8) takes it back.|"
          + "Select (5) or the left soft key deals and makes the move.|"
          + "The right soft key opens the game menu.||"
          + "In forms, press a key again for its next letter, # for the next mode, clear to delete." },
        /* 39, help page 92 */
        { "About", "Blackjack for Java phones. Play for fun with 2000 in chips, "
          + "or log in to play for money at the casino." },
    };

    /** Images: bank, slot, width, height, ARGB (0 is transparent); each is one flat colour */
    static final int[][] IMAGES = {
        // /a menu images
        { 'a', 0, 160, 40, 0xFFC8A000 }, { 'a', 1, 60, 40, 0xFF2060C0 }, { 'a', 2, 11, 15, 0xFF808080 },
        { 'a', 3, 5, 15, 0xFF606060 }, { 'a', 4, 11, 15, 0xFF808080 }, { 'a', 6, 3, 3, 0xFFF5BF22 },
        { 'a', 7, 11, 10, 0xFF5A3A10 }, { 'a', 8, 115, 115, 0xFF0B3D1B },
        // /g skin images
        { 'g', 0, 70, 50, 0xFFC8A000 }, { 'g', 1, 70, 50, 0xFF2060C0 }, { 'g', 2, 5, 20, 0xFF3A2A10 },
        { 'g', 3, 45, 41, 0xFF5A3A10 }, { 'g', 4, 16, 16, 0xFFFFFFFF }, { 'g', 6, 12, 12, 0xFF40C040 },
        { 'g', 7, 7, 11, 0xFFE0E0E0 }, { 'g', 8, 7, 11, 0xFFE0E0E0 }, { 'g', 9, 7, 11, 0xFFE0E0E0 },
        { 'g', 10, 7, 11, 0xFFE0E0E0 }, { 'g', 11, 7, 11, 0xFFE0E0E0 }, { 'g', 12, 7, 11, 0xFFE0E0E0 },
        { 'g', 13, 7, 11, 0xFFE0E0E0 }, { 'g', 14, 7, 11, 0xFFE0E0E0 }, { 'g', 15, 7, 11, 0xFFE0E0E0 },
        { 'g', 16, 7, 11, 0xFFE0E0E0 }, { 'g', 17, 2, 2, 0xFFE0E0E0 }, { 'g', 18, 8, 11, 0xFFE0E0E0 },
        { 'g', 19, 8, 28, 0xFF2A6A2A }, { 'g', 20, 5, 28, 0xFF2A6A2A }, { 'g', 21, 8, 28, 0xFF2A6A2A },
        { 'g', 22, 14, 14, 0xFF808080 }, { 'g', 23, 14, 14, 0xFFFFFFFF }, { 'g', 24, 14, 14, 0xFF808080 },
        { 'g', 25, 14, 14, 0xFFFFFFFF }, { 'g', 29, 20, 12, 0xFFC0C0C0 }, { 'g', 30, 20, 12, 0xFF808080 },
        { 'g', 31, 20, 12, 0xFF404040 }, { 'g', 32, 8, 28, 0xFF9A2A2A }, { 'g', 33, 5, 28, 0xFF9A2A2A },
        { 'g', 34, 8, 28, 0xFF9A2A2A }, { 'g', 35, 8, 41, 0xFF5A3A10 }, { 'g', 36, 5, 41, 0xFF5A3A10 },
        { 'g', 37, 8, 41, 0xFF5A3A10 }, { 'g', 38, 40, 18, 0 }, { 'g', 39, 40, 18, 0 }, { 'g', 40, 40, 18, 0 },
        // /i board images: chips, cards, suits, table, outcomes, moves, ranks, markers
        { 'i', 1, 24, 24, 0xFFFFFFFF }, { 'i', 2, 24, 24, 0xFFE02020 }, { 'i', 3, 24, 24, 0xFF2040E0 },
        { 'i', 4, 24, 24, 0xFF20A020 }, { 'i', 5, 24, 24, 0xFF202020 }, { 'i', 6, 24, 24, 0xFF9020C0 },
        { 'i', 7, 19, 24, 0xFFFFFFFF }, { 'i', 8, 19, 24, 0xFF2040A0 }, { 'i', 9, 19, 24, 0xFF2040A0 },
        { 'i', 10, 7, 7, 0 }, { 'i', 11, 7, 7, 0 }, { 'i', 12, 7, 7, 0 }, { 'i', 13, 7, 7, 0 },
        { 'i', 14, 240, 320, 0xFF0E6A2E }, { 'i', 15, 40, 12, 0xFFFFD700 }, { 'i', 16, 40, 12, 0xFF40C040 },
        { 'i', 17, 40, 12, 0xFFC0C0C0 }, { 'i', 18, 40, 12, 0xFFC04040 }, { 'i', 19, 40, 12, 0xFFC04040 },
        { 'i', 20, 40, 12, 0xFF4080C0 }, { 'i', 21, 40, 12, 0xFFC08040 }, { 'i', 22, 28, 28, 0xFFC0C040 },
        { 'i', 23, 28, 28, 0xFF40C0C0 }, { 'i', 24, 28, 28, 0xFFC040C0 }, { 'i', 25, 28, 28, 0xFF4040C0 },
        { 'i', 26, 28, 28, 0xFF40C040 }, { 'i', 27, 28, 28, 0xFFC04040 }, { 'i', 28, 28, 28, 0xFF40C040 },
        { 'i', 29, 28, 28, 0xFFC0A040 }, { 'i', 30, 28, 28, 0xFF40A0C0 }, { 'i', 31, 7, 9, 0 },
        { 'i', 32, 7, 9, 0 }, { 'i', 33, 7, 9, 0 }, { 'i', 34, 7, 9, 0 }, { 'i', 35, 7, 9, 0 },
        { 'i', 36, 7, 9, 0 }, { 'i', 37, 7, 9, 0 }, { 'i', 38, 7, 9, 0 }, { 'i', 39, 7, 9, 0 },
        { 'i', 40, 7, 9, 0 }, { 'i', 41, 7, 9, 0 }, { 'i', 42, 7, 9, 0 }, { 'i', 43, 7, 9, 0 },
        { 'i', 48, 32, 32, 0xFF603010 }, { 'i', 49, 36, 36, 0xFFFFD700 }, { 'i', 50, 10, 10, 0xFFFFFFFF },
        { 'i', 51, 60, 14, 0xFF3A2A10 }, { 'i', 52, 60, 14, 0xFF3A2A10 },
    };

    /** Slot counts of the image banks */
    static final int SLOTS_A = 10, SLOTS_G = 41, SLOTS_I = 53;

    /** Sound effects by index: a tone {note, milliseconds}, "wav" for the silent WAV, or null for none */
    static final Object[] SOUNDS = {
        /* 0 stake cleared */ new int[] { 60, 80 }, null, /* 2 refused */ new int[] { 48, 150 },
        /* 3 message */ new int[] { 72, 60 }, /* 4 chip or button */ new int[] { 84, 30 },
        /* 5 win */ new int[] { 76, 200 }, /* 6 card */ new int[] { 90, 20 }, /* 7 push */ new int[] { 67, 120 },
        /* 8 bust */ new int[] { 40, 250 }, /* 9 insurance offered */ new int[] { 79, 100 },
        /* 10 place bets */ "wav", null, /* 12 blackjack */ new int[] { 88, 250 },
    };

    /** Public half of the stand-in server's 1024-bit RSA key (stubs/CasinoServer.java holds the private half) */
    static final BigInteger MODULUS = new BigInteger(
        "934fc469d7c569ecd008699e8600c418f6479bf9d700c0d3b283dacada4da023"
        + "53966d7deb866da3294adad5ced49800247ae6e50e2eef07be6bed564f857de3"
        + "b34a44fe90640f508153710b19269609b197ba7913f623b15c84170fcb17f522"
        + "d7541ff2b54fdc937c1fa631e947c775bbe90dee05576970a7a7a8807409c4df", 16);

    public static void main(String[] args) throws IOException {
        // args[0] is required; a missing argument throws ArrayIndexOutOfBoundsException.
        new File(args[0]).mkdirs();
        String dir = args[0] + "/";
        write(dir + "e", script());
        write(dir + "t", strings());
        write(dir + "a", images('a', SLOTS_A));
        write(dir + "g", images('g', SLOTS_G));
        write(dir + "i", images('i', SLOTS_I));
        write(dir + "s", sounds());
    }

    static void write(String file, byte[] data) throws IOException {
        // Each run replaces the file, and try-with-resources closes it even when the write fails.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    /** /e: first screen, script length, unused short, script, modulus, Montgomery constant, S-boxes */
    static byte[] script() throws IOException {
        List<int[]> index = new ArrayList<>();
        ByteArrayOutputStream bodies = new ByteArrayOutputStream();
        // Blank lines are dropped and screens are sorted by id, so the index is ascending whatever
        // the order of the lines in SCRIPT.
        List<String> lines = SCRIPT.lines().map(String::trim).filter(l -> !l.isEmpty())
            .sorted((a, b) -> Integer.parseInt(a.split(" ")[0]) - Integer.parseInt(b.split(" ")[0])).toList();
        for (String line : lines) {
            String[] w = line.split(" +");
            index.add(new int[] { Integer.parseInt(w[0]), bodies.size() });
            // ByteArrayOutputStream.write keeps only the low eight bits, so the state code and
            // every argument must lie in -128..255; -2 becomes 0xFE.
            bodies.write(Integer.parseInt(w[1]));
            for (int i = 2; i < w.length; ) {
                int opcode = switch (w[i]) {
                    case "keys" -> 0; case "menu" -> 1; case "anim" -> 3; case "box" -> 0x20;
                    case "strings" -> 0x40; case "columns" -> -18;
                    // Any other word stops the build, with the offending line as the message.
                    default -> throw new IllegalArgumentException(line);
                };
                // i moves past the op word, and the arguments run up to the next word that is not
                // an integer.
                int end = ++i;
                while (end < w.length && w[end].matches("-?\\d+")) end++;
                // The length byte counts itself and the opcode as well as the arguments. "keys -11
                // -1 118 -1" writes 6, then 0, then the four values; an op with no arguments
                // writes 2.
                bodies.write(end - i + 2);
                bodies.write(opcode);
                for (; i < end; i++) bodies.write(Integer.parseInt(w[i]));
            }
        }
        // This closing entry's offset is the end of the last body, so every body ends where the
        // next entry's offset begins.
        index.add(new int[] { 127, bodies.size() });
        ByteArrayOutputStream scriptBytes = new ByteArrayOutputStream();
        DataOutputStream script = new DataOutputStream(scriptBytes);
        // Each index entry is one id byte plus a two-byte offset, so bodies start right after the
        // index and offsets count from the start of the script block. 48 screens plus the closing
        // entry make 49 entries, so the first body starts at byte 147.
        int base = index.size() * 3;
        for (int[] entry : index) {
            // Ids are written as one byte each.
            script.write(entry[0]);
            // Offsets are written as shorts, so the script block must stay under 65536 bytes.
            script.writeShort(base + entry[1]);
        }
        script.write(bodies.toByteArray());

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(FIRST_SCREEN);
        out.writeShort(scriptBytes.size());
        out.writeShort(0);
        out.write(scriptBytes.toByteArray());
        byte[] n = MODULUS.toByteArray();
        byte[] words = new byte[128];
        // toByteArray is big-endian two's complement and gains a leading zero byte when the top
        // bit is set; keeping the last 128 bytes drops it. A modulus shorter than 128 bytes would
        // make the copy throw.
        System.arraycopy(n, n.length - 128, words, 0, 128);
        out.write(words);
        BigInteger two32 = BigInteger.ONE.shiftLeft(32);
        // This is Montgomery's n' = -n^-1 mod 2^32 for 32-bit words. It exists only while the
        // modulus is odd, and modInverse throws otherwise. Since it is below 2^32, the first four
        // of the eight bytes written are always 0.
        out.writeLong(two32.subtract(MODULUS.modInverse(two32)).longValue());
        byte[] sbox = new byte[256];
        byte[] inverse = new byte[256];
        for (int x = 0; x < 256; x++) {
            int b = inverseInField(x);
            // This is the affine step of the AES S-box, applied to the field inverse.
            int s = b ^ rotl8(b, 1) ^ rotl8(b, 2) ^ rotl8(b, 3) ^ rotl8(b, 4) ^ 0x63;
            sbox[x] = (byte) s;
            // The S-box is a permutation, so every inverse entry is filled exactly once.
            inverse[s] = (byte) x;
        }
        out.write(sbox);
        out.write(inverse);
        return bytes.toByteArray();
    }

    /** Multiplicative inverse in GF(2^8) modulo x^8 + x^4 + x^3 + x + 1 (0 for 0) */
    static int inverseInField(int x) {
        // This is a brute-force search over all 255 nonzero values. x = 0 skips the loop and maps
        // to 0, as the S-box needs.
        for (int y = 1; y < 256 && x != 0; y++) {
            if (multiply(x, y) == 1) return y;
        }
        return 0;
    }

    static int multiply(int a, int b) {
        int p = 0;
        for (; b != 0; b >>= 1) {
            if ((b & 1) != 0) p ^= a;
            // This doubles a. When bit 7 was set the shift reaches bit 8, and the XOR with 0x11B
            // reduces it back below 256.
            a = (a << 1) ^ ((a & 0x80) != 0 ? 0x11B : 0);
        }
        return p;
    }

    static int rotl8(int b, int n) {
        // b must be a byte value and n in 1..7; the mask keeps the result to eight bits.
        return ((b << n) | (b >> (8 - n))) & 0xFF;
    }

    /** /t: a short per group, (offset of group i) - (2i + 2); then each group: count byte, UTF strings */
    static byte[] strings() throws IOException {
        ByteArrayOutputStream groups = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(groups);
        int[] offsets = new int[STRINGS.length];
        for (int i = 0; i < STRINGS.length; i++) {
            // This is the absolute offset in the file, because the table of one short per group
            // comes before the groups.
            offsets[i] = STRINGS.length * 2 + groups.size();
            // The count is one byte, so a group may hold at most 255 strings.
            out.write(STRINGS[i].length);
            // writeUTF prefixes a two-byte length and throws UTFDataFormatException past 65535
            // encoded bytes.
            for (String s : STRINGS[i]) out.writeUTF(s);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream table = new DataOutputStream(bytes);
        // Each stored short is the group's distance from the end of its own short. With 40 groups,
        // group 0 starts at byte 80 of the file and is stored as 80 - 2 = 78.
        for (int i = 0; i < offsets.length; i++) table.writeShort(offsets[i] - (2 * i + 2));
        table.write(groups.toByteArray());
        return bytes.toByteArray();
    }

    /**
     * An image bank: slot count, then per image slot, width, height and runs of (count, ARGB).
     * The largest image comes first, as the reader never grows its pixel buffer.
     */
    static byte[] images(int bank, int slots) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(slots);
        List<int[]> images = new ArrayList<>(List.of(IMAGES));
        // All banks are sorted together, largest area first. List.sort is stable, so images of
        // equal area keep their IMAGES order, and filtering by bank below keeps that order too.
        images.sort((a, b) -> b[2] * b[3] - a[2] * a[3]);
        for (int[] image : images) {
            if (image[0] != bank) continue;
            out.write(image[1]);
            out.writeShort(image[2]);
            out.writeShort(image[3]);
            // A run holds at most 256 pixels and is stored as count - 1. A 24 x 24 chip of 576
            // pixels writes runs of 255, 255 and 63.
            for (int left = image[2] * image[3]; left > 0; left -= 256) {
                out.write(Math.min(left, 256) - 1);
                out.writeInt(image[4]);
            }
        }
        return bytes.toByteArray();
    }

    /** /s: media type names, entry count, then per entry 254 (none), 255 and a tone, or a WAV */
    static byte[] sounds() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // One media type name follows.
        out.write(1);
        out.write("x-wav".length());
        out.writeBytes("x-wav");
        // The entry count is one byte, so there can be at most 255 sounds.
        out.write(SOUNDS.length);
        for (Object sound : SOUNDS) {
            if (sound == null) {
                out.write(254);
            } else if (sound instanceof int[] tone) {
                out.write(255);
                out.write(tone[0]);
                // Note and milliseconds are single bytes each, so a tone lasts at most 255 ms.
                out.write(tone[1]);
                out.write(0);
                out.write(0);
            } else {
                // The WAV is built afresh for each "wav" entry, and the bytes are the same each
                // time.
                byte[] wav = silentWav();
                out.write(0);
                out.writeShort(wav.length);
                out.write(wav);
            }
        }
        return bytes.toByteArray();
    }

    /** A tenth of a second of silence: 8 kHz, 8 bits, mono */
    static byte[] silentWav() {
        int samples = 800;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        writeAscii(bytes, "RIFF");
        // The RIFF size is the file length minus 8: 4 for WAVE, 24 for the fmt chunk, 8 for the
        // data header, plus the samples.
        writeLittle(bytes, 36 + samples, 4);
        writeAscii(bytes, "WAVEfmt ");
        writeLittle(bytes, 16, 4);
        writeLittle(bytes, 1, 2);
        writeLittle(bytes, 1, 2);
        writeLittle(bytes, 8000, 4);
        // The byte rate is 8000 samples x 1 channel x 1 byte.
        writeLittle(bytes, 8000, 4);
        writeLittle(bytes, 1, 2);
        writeLittle(bytes, 8, 2);
        writeAscii(bytes, "data");
        writeLittle(bytes, samples, 4);
        // 8-bit PCM is unsigned, so 128 is the zero level; 800 samples at 8 kHz last 0.1 s.
        for (int i = 0; i < samples; i++) bytes.write(128);
        return bytes.toByteArray();
    }

    static void writeAscii(ByteArrayOutputStream out, String s) {
        // Each char is written as its low byte, so only ASCII text comes out unchanged.
        for (char c : s.toCharArray()) out.write(c);
    }

    static void writeLittle(ByteArrayOutputStream out, int value, int size) {
        // The low byte goes first, and write keeps only the low eight bits of each shift.
        for (int i = 0; i < size; i++) out.write(value >> (8 * i));
    }
}
