/*
 * Runs one background worker that turns a queued DataRecord into an encrypted, base64-encoded HTTP
 * POST, retries it once, then decodes and decrypts the reply and passes the outcome to the screen
 * logic. Callers queue work with enqueue and wake the worker with kick. The worker sleeps in
 * awaitState on the requestMessage monitor until a payload is waiting and no earlier result is
 * left untaken, and takeResult hands that result over. All state is static and shared: the worker
 * reference, which cancel and stop clear to detach a thread; the flags bits; a SHA-1 random pool
 * that draws session keys; and AES and RSA tables. A payload goes out under AES with the session
 * key, or under RSA when it holds a group or no token is known, while handleMessage applies each
 * received record to engine and menu state.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

/**
 * Background synchronisation task: sends a {@code DataRecord} payload to the
 * server, receives and parses the reply, and optionally fetches a companion
 * image.
 */
public final class SyncThread extends Thread
{
    // - <INITIALIZATION> ----------------------------------------------------

    private static DataRecord requestMessage = new DataRecord(0x40001, 0L, null);

    /**
     * Builds the request template once: a 0x110010 slot, which handleMessage fills from a reply
     * and run clears while no session key is held, and a long under tag 127. The template's
     * numValue serves as the sequence counter, and the same object is the monitor the worker waits
     * on.
     */
    static
    {
        requestMessage.appendObject(0x110010, null);
        requestMessage.appendLong(127, 0L);
    }

    /**
     * The live worker; cancel and stop set it to null, and the checks in run compare it with this,
     * so a detached thread ends at its next check.
     */
    private static SyncThread worker = null;
    /**
     * Reply waiting for takeResult; while it is non-null, awaitState keeps the worker asleep.
     */
    private static DataRecord pendingResult = null;
    /**
     * Starts as the DataRecord from enqueue and is replaced by the encrypted byte array once run
     * has serialized it, so a resend skips serialization and keeps the same sequence number.
     */
    private static Object pendingPayload = null;
    /**
     * 'A' marks an AES packet and 'P' an RSA one; run chooses the type and writes it into the
     * request header.
     */
    private static int pendingType = 'A';

    static String[] urls;
    /**
     * Set from a 0xC0010 record; when present it is sent in the request header and lets requests
     * without a group use AES.
     */
    private static String token = null;
    /**
     * Bit 1: device details no longer need sending; bit 2: a session key has been sent; bit 8: the
     * balance has been seeded from the server; masks such as flags &= 4 in applyResult keep only
     * bit 4.
     */
    static int flags = 0;
    static String deviceId = null;
    /**
     * Last balance received from the server, kept so a later update can carry over the local
     * offset from it.
     */
    static long serverBalance;

    // AES session key.
    private static byte[] sessionKey = new byte[32];

    // SHA-1 state of the random pool.
    private static final byte[] counterBlock = new byte[8];
    /**
     * Eighty words: sixteen words of input block plus the expanded schedule that processBlock
     * builds in place.
     */
    private static final int[] wordBuffer = new int[16 * 5];
    /**
     * Holds the bytes of a word not yet complete; byteCount says how many are filled.
     */
    private static final byte[] byteBuffer = new byte[4];
    private static int wordCount;
    private static int byteCount;
    /**
     * Bytes fed since the last finish; finish turns the count into the bit length appended to the
     * final block.
     */
    private static long totalBytes;
    /**
     * Chaining words of the pool; finish writes them out as the digest and then resets them.
     */
    private static int digestA;
    private static int digestB;
    private static int digestC;
    private static int digestD;
    private static int digestE;
    /**
     * Starts at 1 and rises by one on each feedback in fillRandom, so no two feedbacks hash the
     * same counter value.
     */
    private static long counter = 1;
    /**
     * The current 20-byte digest, from which fillRandom hands out bytes.
     */
    static final byte[] digestBlock = new byte[5 * 4];

    // Reserved for AES.
    static final byte[] inverseSbox = new byte[0x100];
    /**
     * Substitution table indexed by an unsigned byte; aesProcess reads it for the key schedule and
     * encryption, and reads inverseSbox for decryption.
     */
    static final byte[] sbox = new byte[0x100];
    /**
     * Fifteen round keys of four words each, the 60 words of the expanded 256-bit key; aesProcess
     * rebuilds them on each call.
     */
    private static final int[][] roundKeys = new int[15][4];
    /**
     * Only the first seven entries are read: index k / 8 - 1 for k = 8, 16, ..., 56.
     */
    private static final int[] rcon = {
            0x01, 0x02, 0x04, 0x08, 0x10, 0x20, 0x40, 0x80, 0x1b, 0x36, 0x6c, 0xd8, 0xab, 0x4d,
            0x9a, 0x2f, 0x5e, 0xbc, 0x63, 0xc6, 0x97, 0x35, 0x6a, 0xd4, 0xb3, 0x7d, 0xfa, 0xef,
            0xc5, 0x91};
    /**
     * Two four-word states that swap roles as source and target from one round to the next.
     */
    private static final int[] stateWords = new int[4];
    private static final int[] tempWords = new int[4];

    // Reserved for RSA.
    static int[] modulus = new int[1024 / 32];
    /**
     * Factor passed as n to montMul; modulus holds 32 big-endian words.
     */
    static long modulusInverse;

    // - </INITIALIZATION> ---------------------------------------------------
    // - <MESSAGE PROCESSING> ------------------------------------------------

    /**
     * Deposits a payload object into this worker thread.
     */
    static final void enqueue(DataRecord payload)
    {
        // Replaces any waiting payload and clears the old result so awaitState can release the
        // worker; it does not wake the worker, which is left to kick.
        pendingPayload = payload;
        // Defaults to AES; run switches to 'P' when RSA is needed.
        pendingType = 'A';
        pendingResult = null;
    }

    /**
     * Notifies to begin message send and process cycle. Launches the
     * thread for the first time after the message is specified by {@code
     * enqueue} method.
     */
    static final synchronized void kick()
    {
        // With nothing queued, asks the engine for a screen: leftSoftKey after a result whose
        // numValue is 0, rightSoftKey when there is no result or it failed.
        if (pendingPayload == null)
        {
            GameEngine.requestScreen(
                    (pendingResult == null || pendingResult.numValue != 0) ? GameEngine.rightSoftKey : GameEngine.leftSoftKey);
        }
        else if (worker == null)
        {
            // The first send starts a thread; later sends reuse it by notifying the monitor below.
            worker = new SyncThread();
            worker.start();
        }
        else
        {
            // notify needs the monitor held; it wakes a worker blocked in awaitState.
            synchronized (requestMessage)
            {
                requestMessage.notify();
            }
        }
    }

    /**
     * Blocks until a payload is queued, the engine state is -48 and no result is left untaken,
     * then returns the packet type; it returns 0 once the thread has been detached, which ends
     * run's loop. The condition is rechecked after every wait because a wait can end without a
     * matching notify.
     */
    private static final int awaitState(SyncThread thread)
    {
        while (worker == thread && (GameEngine.stateCode != -48 || pendingPayload == null || pendingResult != null))
        {
            synchronized (requestMessage)
            {
                try
                {
                    requestMessage.wait();
                }
                catch (Exception e)
                {
                }
            }
        }
        return worker == thread ? pendingType : 0;
    }

    /**
     * Detaches the current worker and starts the next cycle.
     */
    static final synchronized void cancel()
    {
        SyncThread current;
        if (null != (current = worker))
        {
            // The state is set before worker is cleared because setState ignores a thread that is
            // not the current worker.
            setState(current, (byte) 5);
            worker = null;
            // With worker now null and the payload possibly still queued, kick starts a fresh
            // thread for it; the old thread ends at its next worker check.
            kick();
        }
    }


    /**
     * Detaches the worker without starting another; with mustNotify it first reports -69, which
     * applyResult treats as a failed send that keeps the payload. The report must come before
     * worker is cleared, since applyResult ignores an owner that is no longer the worker.
     */
    static final void stop(boolean mustNotify)
    {
        SyncThread current;
        if (null != (current = worker))
        {
            if (mustNotify)
                applyResult(current,
                        new DataRecord(0x40000, -69, null));

            worker = null;
        }
    }

    /**
     * Records a finished attempt and picks GameEngine.nextScreenId; it does nothing unless owner
     * is still the worker and the engine state is -48.
     */
    private static final synchronized void applyResult(SyncThread owner, DataRecord result)
    {
        int destination;

        if (worker != owner || GameEngine.stateCode != -48)
            return;

        // A null result means no reply record arrived: -69 if the attempt failed before reaching
        // state 3, -68 after it, and both keep the payload queued.
        if (result == null)
            result = DataRecord.ofInt(
                    MenuView.itemSize < 3 ? -69 : -68);

        pendingResult = result;

        // Codes of -400 and below, such as HTTP statuses negated in run (404 becomes -404), drop
        // the request instead of keeping it for a resend.
        if (result.numValue <= -400)
        {
            // No data to store or hold.
            pendingPayload = null;

            // Goes to 0x39 only from screen 0x3A, with bit 1 clear and a pending screen of -51,
            // -52 or -119; otherwise goes to 0x76.
            destination = (GameEngine.screenId == 0x3A) && ((flags & 1) == 0) &&
                    ((GameEngine.pendingScreen == -51) || (GameEngine.pendingScreen == -52) || (GameEngine.pendingScreen == -119)) ? 0x39 : 0x76;

            // Keeping only bit 4 means the next request sends device details and a new session key
            // again, and the balance is seeded afresh.
            flags &= 4;
        }
        else
        {
            // Results above -68 are final and drop the payload; -68 and -69 leave the encrypted
            // packet queued, so the next kick resends it unchanged.
            if (result.numValue > -68)
                pendingPayload = null;

            if ((flags & 1) == 0)
            {
                // A success on screen 0x7B, or with pending screen -120, sets bits 1 and 4.
                if ((result.numValue == 0) && ((GameEngine.screenId == 0x7B) || (GameEngine.pendingScreen == -120)))
                    flags |= 5;

                // A failure clears bits 1 and 8; a transport code of -68 or below also clears bit
                // 2, so a fresh session key is drawn next time.
                if (result.numValue != 0)
                    flags &= ((result.numValue <= -68) ? 4 : 6);
            }

            if (result != null)
            {
                // Order matters: -1 and -2 win over the flag tests, and both 0x76 cases win over
                // the plain choice between the success and failure soft keys.
                if (result.numValue == -1)
                    destination = GameEngine.previousScreenId;
                else if (result.numValue == -2)
                    destination = GameEngine.leftSoftKey;
                else if ((flags & 5) == 4)
                    destination = 0x76;
                else if ((flags & 1) == 0 && (GameEngine.previousScreenId == 0x7C))
                    destination = 0x76;
                else if (result.numValue == 0)
                    destination = GameEngine.leftSoftKey;
                else
                    destination = GameEngine.rightSoftKey;
            }
            else
                destination = GameEngine.rightSoftKey;
        }

        GameEngine.nextScreenId = destination;
    }

    /**
     * Clears the result only in engine state -48, and clearing it is what lets awaitState accept
     * the next payload.
     */
    static final synchronized DataRecord takeResult()
    {
        DataRecord result = pendingResult;

        if (GameEngine.stateCode == -48)
            pendingResult = null;

        return result;
    }

    /**
     * Publishes progress in MenuView.itemSize: 1 encrypting, 2 connecting, 3 reading, 4 reply
     * read, 5 waiting to retry or cancelled; applyResult reads it to choose between -69 and -68.
     */
    private static synchronized void setState(SyncThread owner, byte newState)
    {
        if ((worker == owner) && (GameEngine.stateCode == -48))
            MenuView.itemSize = newState;
    }

    // - </MESSAGE PROCESSING> -----------------------------------------------
    // - <WORKER THREAD MAIN ROUTINE> ----------------------------------------

    /**
     * Worker thread.
     */
    public final void run()
    {
        int packetType;
        HttpConnection connection = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        // Scratch for one four-character base64 group, reused for each group.
        byte[] encoded = new byte[4];

        // Each pass handles one queued payload; awaitState returns 0 once this thread is detached.
        while ((packetType = awaitState(this)) != 0)
        {
            int index;
            DataRecord result = null;

            byte[] packet;
            byte[] data = null;

            // Only a fresh DataRecord is prepared; a byte array left from an earlier cycle is the
            // already encrypted packet and goes straight to sending.
            if (pendingPayload instanceof DataRecord)
            {
                DataRecord payload = (DataRecord) pendingPayload;

                // Until bit 1 is set, each request carries the device id, the application
                // properties, the version and, if known, the player name.
                if (0 == (flags & 1))
                {
                    payload.appendObject(0xC0003, (deviceId != null ? deviceId : "") +
                            GameMidlet.instance.getAppProperty("I"));

                    payload.appendObject(0xC0005,
                            GameMidlet.instance.getAppProperty("D"));
                    payload.appendObject(0xC0007,
                            GameMidlet.instance.getAppProperty("MIDlet-Version"));

                    payload.appendObject(0x110000, new byte[]{2, '0', 8, 20, 'A'});

                    if (GameMidlet.playerName != null)
                    {
                        payload.appendObject(0xC0004, GameMidlet.playerName);
                        // The player name is also stirred into the random pool before the session
                        // key below is drawn.
                        update(GameMidlet.playerName.getBytes());
                    }

                    // Without a live session key, the template's 0x110010 slot goes out empty
                    // along with the new key.
                    if (0 == (flags & 0x2))
                        requestMessage.findTag(0x110010).value = null;
                }

                if (0 == (flags & 0x2))
                {
                    // Draws a new session key.
                    fillRandom(sessionKey);
                    // The key is appended before encryption; bit 2 stops another key being drawn
                    // until handleMessage or applyResult clears it.
                    payload.appendObject(0x1100FF, sessionKey);
                    flags |= 0x2;
                }

                // RSA is used when the payload holds a group or no token is known; otherwise the
                // type from awaitState is kept.
                if (payload.containsGroup() || (token == null))
                    packetType = 'P';

                // Bumps the sequence number before appending the template; the reply's 0x40001
                // value is later checked against this number plus one.
                requestMessage.numValue++;
                payload.appendNode(requestMessage);

                setState(this, (byte) 1);

                // AES encrypts the serialized bytes in place with the session key; the arguments
                // match its 16-byte blocks.
                if (packetType == 'A')
                    aesProcess(true, (data = payload.serialize(16, 16)));

                // 117 and 128 match rsaEncrypt, which reads input.length / 128 blocks and puts up
                // to 117 data bytes in each.
                if (packetType == 'P')
                    rsaEncrypt(data =
                            payload.serialize(1024 / 8 - 11, 1024 / 8));

                // Encryption can be slow; a thread detached in the meantime quits without touching
                // shared state.
                if (worker != this)
                    return;

                // From here on the encrypted bytes are the payload, so a resend neither
                // re-encrypts nor bumps the sequence number.
                pendingPayload = data;
                pendingType = packetType;
                result = null;

                System.gc();
            }

            // Two attempts as a default.
            for (index = 2; (worker == this) && (result == null) &&
                    (index > 0); index--)
            {
                // Before each attempt, moves GameEngine.selectedIndex relative to idleTicks: one
                // tick behind it when it lags, otherwise 750 (30 * 25) ticks ahead.
                if (GameEngine.selectedIndex < GameEngine.idleTicks)
                    GameEngine.selectedIndex = GameEngine.idleTicks - 1;
                else
                    GameEngine.selectedIndex = GameEngine.idleTicks + 30 * 25;

                packet = (byte[]) pendingPayload;

                // The second attempt first shows state 5 and pauses for 1.5 seconds.
                if (index < 2)
                {
                    setState(this, (byte) 5);

                    try
                    {
                        Thread.sleep(1500);
                    }
                    catch (Throwable t)
                    {
                    }
                }

                inputStream = null;
                outputStream = null;
                connection = null;

                setState(this, (byte) 2);
                if (worker != this)
                    return;

                try
                {
                    // Posts to the first URL; the body is text made of 'E', the token if any, the
                    // packet type, three length digits and the base64 packet.
                    connection = (HttpConnection) Connector.open(urls[0],
                            Connector.READ_WRITE);

                    connection.setRequestMethod("POST");
                    connection.setRequestProperty(
                            "Content-Type", "application/octet-stream");

                    // Length of the base64 encoded body.
                    int bodyLength = ((packet.length / 3) << 2) + ((packet.length % 3 > 0) ? 4 : 0);

                    // Header bytes are 'E', a space, the token, a space, the type and three length
                    // digits: the token length plus 7, or 7 without a token.
                    connection.setRequestProperty(
                            "Content-Length", Integer.toString(
                                    bodyLength +
                                            (token != null ? token.length() + 5 + 2 : 5 + 2)));

                    outputStream =
                            connection.openOutputStream();

                    outputStream.write('E');
                    outputStream.write(' ');

                    if (token != null)
                        outputStream.write(token.getBytes());

                    outputStream.write(' ');
                    outputStream.write(packetType);

                    // The length goes out as three base64 digits of six bits each, so values up to
                    // 262143 fit; 172 becomes 'A', 'C', 's' (0, 2, 44).
                    outputStream.write("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".charAt(bodyLength >> 12 & 0x3F));
                    outputStream.write("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".charAt(bodyLength >> 6 & 0x3F));
                    outputStream.write("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".charAt(bodyLength & 0x3F));

                    for (int position = 0; position < packet.length; position++)
                    {
                        // Packs up to three bytes into a 24-bit group, leaving a missing byte as
                        // zero; position ends on the last byte consumed or past the end.
                        int group = (packet[position] & 0xFF) << 8;

                        if (++position < packet.length)
                            group |= packet[position] & 0xFF;

                        group <<= 8;

                        if (++position < packet.length)
                            group |= packet[position] & 0xFF;

                        // Emits the four six-bit digits, the lowest into the last slot.
                        for (int unit = 3; unit > -1; unit--)
                        {
                            encoded[unit] = (byte) "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".charAt(group & 0x3F);
                            group >>= 6;
                        }

                        // Pads the last group with '='.
                        for (int m = position - packet.length; m > -1; m--)
                            encoded[(encoded.length - 1) - m] = '=';

                        // Padding traced: with one byte missing, position - length is 0 and one
                        // '=' is written; with two missing it is 1 and two are written; a full
                        // group gives -1 and no padding.
                        outputStream.write(encoded);
                    }

                    // Closing the output stream completes the request before the response code is
                    // read.
                    outputStream.close();

                    if (worker != this)
                        return;

                    // A non-OK status becomes its negated code as the result, but the body is
                    // still read, and a valid reply record replaces that code.
                    if (connection.getResponseCode() !=
                            HttpConnection.HTTP_OK)
                    {
                        if (worker != this)
                            return;

                        result = new DataRecord(0x40000,
                                -connection.getResponseCode(),
                                null);
                    }

                    inputStream =
                            connection.openInputStream();

                    setState(this, (byte) 3);

                    // Two base64 digits give the reply kind: 0 means no record follows, 1 a
                    // record, 2 or more a record and then an image.
                    int responseType = ("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".indexOf(inputStream.read()) << 6) |
                            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".indexOf(inputStream.read());

                    if (responseType > 0)
                    {
                        data = readPayload(inputStream);

                        // readPayload leaves the transport type in the last byte; any type other
                        // than 'A' clears every flag except bit 4.
                        if ((data[data.length - 1] != 'A'))
                            flags &= 4;

                        if (worker != this)
                            return;

                        result = DataRecord.deserialize(data);

                        // Only reply records are accepted.
                        if (result.tag != 0x40000)
                            result = null;

                        // Rejects a reply whose sequence number does not
                        // follow the request's.
                        if ((data[data.length - 1] == 'A') &&
                                (result.findTag(0x40001).numValue != requestMessage.numValue + 1))
                            result = null;

                        if (responseType > 1)
                        {
                            try
                            {
                                data = readPayload(inputStream);

                                // data is sized to the base64 text, so the decoded image fills
                                // about its first three quarters; the first two decoded bytes are
                                // skipped.
                                MenuView.skinImages[5] = Image.createImage(data, 2,
                                        ((data.length * 3) >> 2) - 2);

                                // The downloaded bytes are also saved as record 4.
                                GameMidlet.saveRecord(4, data);
                            }
                            catch (Exception e)
                            {
                                // Drops the image.
                                MenuView.skinImages[5] = null;
                            }
                        }

                        setState(this, (byte) 4);
                    }
                }
                catch (Exception e)
                {
                    // Any exception leaves result null, which applyResult turns into -69 or -68 by
                    // the progress state reached; the loop then tries again if an attempt remains.
                    result = null;
                }
                finally
                {
                    // A stream or connection not yet opened is null here; the resulting exception
                    // is swallowed like any close error.
                    try
                    {
                        inputStream.close();
                    }
                    catch (Throwable t)
                    {
                    }

                    try
                    {
                        outputStream.close();
                    }
                    catch (Throwable t)
                    {
                    }

                    try
                    {
                        connection.close();
                    }
                    catch (Throwable t)
                    {
                    }
                }
            }

            // Reports the outcome, which is null when both attempts failed; applyResult ignores it
            // if this thread has been detached.
            applyResult(this, result);
        }
    }

    /**
     * Reads one reply block: a type character, three base64 length digits, then that many base64
     * characters, which are decoded in place. The type ends up in the last byte, and an 'A' block
     * is AES-decrypted.
     */
    private static byte[] readPayload(InputStream stream) throws IOException
    {
        // The first character is the transport type, held until decoding is done.
        int into = stream.read();
        int read = 0;
        int limit = 0;
        int index;
        // Starts at 4 so that the loop below runs three times and leaves offset at 0, ready for
        // filling the buffer.
        int offset = 4;

        // Three characters give the encoded length.
        while (--offset > 0)
            read = (read << 6) |
                    "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".indexOf(stream.read());

        // Sized to the encoded text, which is longer than the bytes it decodes to, so decoding can
        // happen in place.
        byte[] output = new byte[read];

        // Reads until the buffer is full, the stream ends, or 20 reads in a row return nothing,
        // each empty read followed by a 10 ms pause.
        while ((offset < output.length) &&
                ((read = stream.read(output, offset,
                        output.length - offset)) > -1) &&
                (limit < 20))
        {
            if (read == 0)
            {
                limit++;

                try
                {
                    Thread.sleep(10);
                }
                catch (Exception e)
                {
                }

                continue;
            }

            // Any progress resets the stall counter.
            limit = 0;
            offset += read;
        }

        // Decodes the base64 text in place.
        for (index = 0, offset = 0; index < output.length; )
        {
            // Output never overtakes input: per group offset grows by at most three while index
            // grows by four.
            read = ("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".indexOf(output[index++]) << 18) |
                    ("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".indexOf(output[index++]) << 12);

            output[offset++] = (byte) (read >> 16);

            // An '=' stops decoding; one byte has been produced after two characters, two after
            // three.
            if (output[index] == '=')
                break;

            read |= ("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".indexOf(output[index++]) << 6);

            output[offset++] = (byte) (read >> 8);

            if (output[index] == '=')
                break;

            read |= "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".indexOf(output[index++]);

            output[offset++] = (byte) read;
        }

        // Stores the type byte in the last position.
        output[output.length - 1] = (byte) into;

        if (into == 'A')
            aesProcess(false, output);

        return output;
    }

    // - </WORKER THREAD MAIN ROUTINE> --------------------------------------
    // - <CONNECTION-DEPENDENT INFORMATION PROCESSING> -----------------------

    /**
     * Applies a received record to the local state. Returns whether the
     * record was handled.
     */
    static final boolean handleMessage(DataRecord notification)
    {
        // Stores the value for the template's 0x110010 slot, which run then sends with later
        // requests until it clears the slot.
        if (notification.tag == 0x110010)
        {
            requestMessage.findTag(0x110010).value =
                    notification.value;
            return true;
        }

        // Player name, device id and link URL are stored in the engine state and saved as records
        // 6, 5 and 1.
        if (notification.tag == 0xC0004)
        {
            GameMidlet.playerName = (String)notification.value;
            GameMidlet.saveRecord(6,
                    GameMidlet.playerName.getBytes());

            return true;
        }

        if (notification.tag == 0xC0003)
        {
            deviceId = (String)notification.value;
            GameMidlet.saveRecord(5, deviceId.getBytes());
            return true;
        }

        if (notification.tag == 0xC0001)
        {
            GameEngine.linkUrl = (String)notification.value;
            GameMidlet.saveRecord(1, GameEngine.linkUrl.getBytes());
            // Also raises engine flag 0x80000 once the link is stored.
            GameEngine.flags |= 0x80000;
            return true;
        }

        if (notification.tag == 0xC0010)
        {
            // Kept only in memory; once set it goes into each request header and allows AES
            // packets.
            token = (String)notification.value;
            return true;
        }

        if (notification.tag == 0x10)
        {
            // Clears bit 2 (-3 is ~2), so the next request draws and sends a new session key.
            flags &= -3;
            return true;
        }

        if (notification.tag == 1)
        {
            GameEngine.flags |= 0x10000;
            return true;
        }

        // Tag 0x80022 always replaces the balance; 0x80020 replaces it until bit 8 is set, or
        // while the screen id is 32 or lower.
        if (notification.tag == 0x80020 ||
                notification.tag == 0x80022)
        {
            // Balance
            if (((flags & 8) != 0) && (GameEngine.screenId > 32) &&
                    (notification.tag != 0x80022))
            {
                // Keeps the local offset from the server figure: server 100, local 90 and a new
                // value of 120 give 120 - (100 - 90) = 110.
                GameEngine.balance = notification.numValue - (serverBalance - GameEngine.balance);

                serverBalance = notification.numValue;
            }
            else
            {
                // Adopts the server figure outright and marks it known with bit 8.
                serverBalance = notification.numValue;
                GameEngine.balance = serverBalance;
                flags |= 8;
            }

            return true;
        }

        if (notification.tag == 0x10008)
        {
            GameEngine.itemCount = (int) notification.numValue;
            return true;
        }

        if (notification.tag == 0x110020)
        {
            // A 9-byte value gives 9 / 4 = 2 words, read from bytes 1-4 and 5-8; index >> 2 maps 1
            // to 0 and 5 to 1.
            byte[] data = (byte[]) notification.value;
            GameEngine.chipValues = new int[data.length / 4];

            // Skips the leading byte; each following group of four bytes
            // forms one big-endian word.
            for (int index = 1; index < data.length; )
                GameEngine.chipValues[index >> 2] = (data[index++] << 24) | ((data[index++] & 0xFF) << 16) |
                        ((data[index++] & 0xFF) << 8) | ((data[index++] & 0xFF) << 0);

            return true;
        }

        if (notification.tag == 0x40020)
        {
            GameEngine.minStake = (int) notification.numValue;

            return true;
        }

        if (notification.tag == 0x40021)
        {
            GameEngine.maxStake = (int) notification.numValue;

            return true;
        }

        // Accepted with no effect on any state.
        if (notification.tag == 0x40023)
        {
            return true;
        }

        if (notification.tag == 0x1C0003)
        {
            MenuView.accountLabels = (String[]) notification.value;
            return true;
        }

        if (notification.tag == 2)
        {
            GameEngine.flags |= 0x100000;
            return true;
        }

        // Unknown tags are left for the caller to handle.
        return false;
    }

    // - </CONNECTION-DEPENDENT INFORMATION PROCESSING> ---------------------
    // - <CRYPTOGRAPHIC FUNCTIONS> -------------------------------------------

    /**
     * Mixes the given value, the free memory and the engine tick into the
     * random pool.
     */
    static final synchronized void seed(long shift)
    {
        // Writes the 64-bit mix into counterBlock big-endian before hashing it into the pool;
        // freeMemory fills the high half and the tick count is shifted up by 20 bits.
        DataRecord.writeBigEndian(0,
                shift ^ (Runtime.getRuntime().freeMemory() << 32) ^
                        (GameEngine.idleTicks << 20), 8, counterBlock);

        update(counterBlock);
    }

    /**
     * Fills the array with bytes drawn from the SHA-1 based random pool.
     */
    static final void fillRandom(byte[] output)
    {
        int position = 0;

        // Closes the pool into a 20-byte digest; finish also resets the hash state, so the
        // feedback below starts a fresh pool.
        finish(digestBlock);

        for (int index = 0; index < output.length; index++)
        {
            // A 32-byte session key takes 20 bytes from the first digest and 12 from a second one.
            if (position == digestBlock.length)
            {
                // Feeds the counter and the last digest back into the pool.
                DataRecord.writeBigEndian(0, counter++, 8, counterBlock);
                update(counterBlock);

                update(digestBlock);
                finish(digestBlock);
                position = 0;
            }

            output[index] = digestBlock[position++];
        }

        // After drawing, the counter and the last digest are fed back so that the next call starts
        // from a different pool state.
        DataRecord.writeBigEndian(0, counter++, 8, counterBlock);
        update(counterBlock);
        update(digestBlock);
    }

    /**
     * Adds one byte to the current word; a full word moves into wordBuffer, and sixteen words
     * trigger processBlock.
     */
    private static void addByte(byte input)
    {
        // Buffers one byte and flushes each completed word into the block.
        byteBuffer[byteCount++] = input;
        if (byteCount == byteBuffer.length)
        {
            wordBuffer[wordCount++] = ((byteBuffer[0] & 0xFF) << 24) |
                    ((byteBuffer[1] & 0xFF) << 16) |
                    ((byteBuffer[2] & 0xFF) << 8) |
                    ((byteBuffer[3] & 0xFF) << 0);

            if (wordCount == 16)
                processBlock();

            byteCount = 0;
        }

        // Counts each byte, padding included; finish reads the length before it adds padding.
        totalBytes += 1;
    }

    static final void update(byte[] input)
    {
        int position = 0;
        int inputLength = input.length;

        // Completes a word begun by an earlier call first, so later words stay aligned.
        while ((byteCount != 0) && (inputLength > 0))
        {
            addByte(input[position++]);
            inputLength--;
        }

        // Runs only while more than four bytes remain, so a tail of one to four bytes takes the
        // byte path.
        while (inputLength > byteBuffer.length)
        {
            wordBuffer[wordCount++] = ((input[position++] & 0xFF) << 24) |
                    ((input[position++] & 0xFF) << 16) |
                    ((input[position++] & 0xFF) << 8) |
                    ((input[position++] & 0xFF) << 0);

            if (wordCount == 16)
                processBlock();

            inputLength -= byteBuffer.length;
            totalBytes += byteBuffer.length;
        }

        while (inputLength > 0)
        {
            addByte(input[position++]);
            inputLength--;
        }
    }

    private static void finish(byte[] output)
    {
        // The length is taken before the padding adds to totalBytes.
        long totalBits = totalBytes << 3;

        // Appends the 0x80 marker and pads to a word boundary.
        addByte((byte) 0x80);

        // Zero bytes complete the current word; the remaining words need no writing because
        // processBlock leaves all 80 words zero.
        while (byteCount != 0)
            addByte((byte) 0);

        // The length needs the last two words of a block.
        if (wordCount > 14)
            processBlock();

        // MSB to LSB selection of the message length.
        wordBuffer[14] = (int) (totalBits >>> 32);
        wordBuffer[15] = (int) (totalBits);

        // When padding left 15 or 16 words in use, the processBlock above flushed them, and this
        // block holds only zeros and the length.
        processBlock();

        // Digest words are written big-endian, 20 bytes in all.
        DataRecord.writeBigEndian(0, digestA, 4, output);
        DataRecord.writeBigEndian(4, digestB, 4, output);
        DataRecord.writeBigEndian(8, digestC, 4, output);
        DataRecord.writeBigEndian(12, digestD, 4, output);
        DataRecord.writeBigEndian(16, digestE, 4, output);

        // Resets variables.
        totalBytes = 0L;
        byteCount = 0;
        for (int i = 0; i < byteBuffer.length; i++)
            byteBuffer[i] = 0;

        digestA = 0x67452301;
        digestB = 0xEFCDAB89;
        digestC = 0x98BADCFE;
        digestD = 0x10325476;
        digestE = 0xC3D2E1F0;

        wordCount = 0;
        for (int i = 0; i != wordBuffer.length; i++)
            wordBuffer[i] = 0;
    }

    /**
     * Runs eighty rounds over the sixteen buffered words and adds the result into the chaining
     * words.
     */
    private static void processBlock()
    {
        int dwA;
        int dwB;
        int dwC;
        int dwD;
        int dwE;

        dwA = digestA;
        dwB = digestB;
        dwC = digestC;
        dwD = digestD;
        dwE = digestE;

        // Expands the message schedule.
        for (int index = 16; index <= 79; index++)
        {
            int currentWord = wordBuffer[index - 3] ^ wordBuffer[index - 8] ^
                    wordBuffer[index - 14] ^ wordBuffer[index - 16];

            // Each new word is the XOR of four earlier ones, rotated left by one bit.
            wordBuffer[index] = (currentWord << 1) | (currentWord >>> 31);
        }

        for (int i = 0; i < wordBuffer.length; i++)
        {
            int dwTemp;
            // Rounds 0-19, 20-39, 40-59 and 60-79 each use their own constant and mixing function;
            // the default branch covers i / 20 == 3.
            switch (i / 20)
            {
                default:
                    dwTemp = -899497514 + (dwB ^ dwC ^ dwD);
                    break;
                case 1:
                    dwTemp = 1859775393 + (dwB ^ dwC ^ dwD);
                    break;
                case 2:
                    dwTemp = -1894007588 + ((dwB & dwC) | (dwB & dwD) | (dwC & dwD));
                    break;
                case 0:
                    dwTemp = 1518500249 + ((dwB & dwC) | (~dwB & dwD));
                    break;
            }

            dwTemp += (dwA << 5 | dwA >>> 27) + dwE + wordBuffer[i];

            dwE = dwD;
            dwD = dwC;
            // Shifts the five working words along, with B rotated left by 30 bits on its way to C.
            dwC = (dwB << 30 | dwB >>> 2);
            dwB = dwA;
            dwA = dwTemp;

            // Clearing each word once it is used leaves the buffer zeroed for the next block and
            // for the padding in finish.
            wordBuffer[i] = 0;
        }

        digestA += dwA;
        digestB += dwB;
        digestC += dwC;
        digestD += dwD;
        digestE += dwE;

        wordCount = 0;
    }

    /**
     * Encrypts (forward) or decrypts the array in place with the session key, handling each
     * 16-byte block on its own with the same round keys. The key schedule is rebuilt on each call
     * because decryption rewrites it.
     */
    private static void aesProcess(boolean forward, byte[] input)
    {
        int keyByte = 0;
        int packetLimit = input.length;

        // Expands the 256-bit session key; bytes are
        // concatenated in little-endian order.
        for (int keySchedule = 0; keyByte < sessionKey.length; keySchedule++)
        {
            // Eight key words of four bytes each; the unmasked top byte's sign extension falls
            // outside the int after the shift by 24.
            roundKeys[keySchedule >> 2][(keySchedule & 0x3)] =
                    (sessionKey[keyByte++] & 0xFF) | ((sessionKey[keyByte++] & 0xFF) << 8) |
                            ((sessionKey[keyByte++] & 0xFF) << 16) | (sessionKey[keyByte++] << 24);
        }

        // Derives words 8 to 59: each is the word eight places back XOR a transform of the word
        // just before it.
        for (int k = 8; k < 60; k++)
        {
            int xorValue = roundKeys[(k - 1) >> 2][(k - 1) & 0x3];

            // Every eighth word rotates the previous word by one byte, substitutes each byte and
            // XORs in the next rcon entry.
            if (k % 8 == 0)
            {
                int rotated = rotr(xorValue, 8);

                xorValue = (((sbox[(rotated & 0xFF)] & 0xFF)) |
                        ((sbox[(((rotated >> 8) & 0xFF))] & 0xFF) << 8) |
                        ((sbox[(((rotated >> 16) & 0xFF))] & 0xFF) << 16) |
                        (sbox[(rotated >>> 24)] << 24)) ^ rcon[k / 8 - 1];
            }
            else if (((k & 0x7) == 4))
            {
                // Halfway through each group of eight words, bytes are substituted without
                // rotation, as an eight-word key schedule does.
                xorValue = ((sbox[(xorValue & 0xFF)] & 0xFF)) |
                        ((sbox[(((xorValue >> 8) & 0xFF))] & 0xFF) << 8) |
                        ((sbox[(((xorValue >> 16) & 0xFF))] & 0xFF) << 16) |
                        (sbox[(xorValue >>> 24)] << 24);
            }

            roundKeys[k >> 2][k & 0x3] =
                    roundKeys[(k - 8) >> 2][(k - 8) & 0x3] ^ xorValue;
        }

        // Decryption passes round keys 1 to 13 through invMixWord so that each round can add its
        // key after its own invMixWord.
        if (!forward)
            for (int i = 1; i < 14; i++)
                for (int t = 0; t < 4; t++)
                    roundKeys[i][t] = invMixWord(roundKeys[i][t]);

        // Only whole blocks of the decoded part are decrypted.
        if (!forward)
            packetLimit = (packetLimit * 3) >> 6 << 4;

        // Processes blocks.
        for (int block = 0; block < packetLimit; block += 16)
        {
            // On decryption, 24 base64 characters decode to 18 bytes and (24 * 3) >> 6 << 4 = 16,
            // so one whole block is processed.
            int position = block;

            for (int rkI = 0; rkI < 4; rkI++)
            {
                // Loads the block as four little-endian words and adds round key 0 when encrypting
                // or round key 14 when decrypting.
                stateWords[rkI] =
                        ((input[position++] & 0xFF) | ((input[position++] & 0xFF) << 8) |
                                ((input[position++] & 0xFF) << 16) | (input[position++] << 24)) ^
                                roundKeys[forward ? 0 : 14][rkI];
            }

            if (forward)
            {
                // Each pass runs two rounds, i into tempWords and ++i back into stateWords; rounds
                // 1-13 use mixWord, and round 14, reached through the ++i, skips it.
                for (int i = 1; i < 14; i++)
                {
                    for (int j = 0; j < 4; )
                    {
                        // Word j takes its low byte from column j and its higher bytes from
                        // columns j+1, j+2 and j+3, which shifts the rows together with the S-box
                        // lookup.
                        tempWords[j] = mixWord((sbox[(stateWords[j] & 0xFF)] & 0xFF) ^
                                ((sbox[((stateWords[(j + 1) & 0x3] >> 8) & 0xFF)] & 0xFF) << 8) ^
                                ((sbox[((stateWords[(j + 2) & 0x3] >> 16) & 0xFF)] & 0xFF) << 16) ^
                                (sbox[(stateWords[(j + 3) & 0x3] >>> 24)] << 24)) ^
                                roundKeys[i][j++];
                    }

                    // Omit `MixColumns()` if last round.
                    if (++i == 14)
                    {
                        for (int j = 0; j < 4; j++)
                        {
                            stateWords[j] = (sbox[(tempWords[j] & 0xFF)] & 0xFF) ^
                                    ((sbox[((tempWords[(j + 1) & 0x3] >> 8) & 0xFF)] & 0xFF) << 8) ^
                                    ((sbox[((tempWords[(j + 2) & 0x3] >> 16) & 0xFF)] & 0xFF) << 16) ^
                                    (sbox[(tempWords[(j + 3) & 0x3] >>> 24)] << 24) ^
                                    roundKeys[i][j];
                        }

                        continue;
                    }

                    for (int j = 0; j < 4; j++)
                    {
                        stateWords[j] = mixWord((sbox[(tempWords[j] & 0xFF)] & 0xFF) ^
                                ((sbox[((tempWords[(j + 1) & 0x3] >> 8) & 0xFF)] & 0xFF) << 8) ^
                                ((sbox[((tempWords[(j + 2) & 0x3] >> 16) & 0xFF)] & 0xFF) << 16) ^
                                (sbox[(tempWords[(j + 3) & 0x3] >>> 24)] << 24)) ^
                                roundKeys[i][j];
                    }
                }
            }
            else
            {
                // Runs from round 13 down, two rounds per pass as in encryption; the column
                // offsets j+3, j+2 and j+1 undo the row shift, and the last step, with round key
                // 0, skips invMixWord.
                for (int i = 13; i > 0; i--)
                {
                    for (int j = 0; j < 4; )
                    {
                        tempWords[j] = invMixWord((inverseSbox[(stateWords[j] & 0xFF)] & 0xFF) ^
                                ((inverseSbox[((stateWords[(j + 3) & 0x3] >> 8) & 0xFF)] & 0xFF) << 8) ^
                                ((inverseSbox[((stateWords[(j + 2) & 0x3] >> 16) & 0xFF)] & 0xFF) << 16) ^
                                (inverseSbox[(stateWords[(j + 1) & 0x3] >>> 24)] << 24)) ^
                                roundKeys[i][j++];
                    }

                    if (--i == 0)
                    {
                        for (int j = 0; j < 4; j++)
                        {
                            stateWords[j] = (inverseSbox[(tempWords[j] & 0xFF)] & 0xFF) ^
                                    ((inverseSbox[((tempWords[(j + 3) & 0x3] >> 8) & 0xFF)] & 0xFF) << 8) ^
                                    ((inverseSbox[((tempWords[(j + 2) & 0x3] >> 16) & 0xFF)] & 0xFF) << 16) ^
                                    (inverseSbox[(tempWords[(j + 1) & 0x3] >>> 24)] << 24) ^
                                    roundKeys[i][j];
                        }

                        continue;
                    }

                    for (int j = 0; j < 4; j++)
                    {
                        stateWords[j] = invMixWord((inverseSbox[(tempWords[j] & 0xFF)] & 0xFF) ^
                                ((inverseSbox[((tempWords[(j + 3) & 0x3] >> 8) & 0xFF)] & 0xFF) << 8) ^
                                ((inverseSbox[((tempWords[(j + 2) & 0x3] >> 16) & 0xFF)] & 0xFF) << 16) ^
                                (inverseSbox[(tempWords[(j + 1) & 0x3] >>> 24)] << 24)) ^
                                roundKeys[i][j];
                    }
                }
            }

            // Writes the state back little-endian over the same 16 bytes: byte rkI comes from word
            // rkI / 4, shifted down by 8 * (rkI % 4).
            position = block;

            for (int rkI = 0; rkI < 16; )
            {
                input[position++] = (byte) (stateWords[rkI / 4] >> ((rkI++ << 3) & 0x1F));
            }
        }
    }

    /**
     * Doubles each of the four bytes in GF(2^8) at once: the top bits are masked off before the
     * shift, and 0x1B is XORed into each byte whose top bit was set, so 0x80 becomes 0x1B and 0x57
     * becomes 0xAE.
     */
    private static final int xtime(int word)
    {
        return ((word & 0x7F7F7F7F) << 1) ^
                (((word & 0x80808080) >>> 7) * 0x1B);
    }

    /**
     * Mixes one column held little-endian: t1 is 2a and t2 is 3a, and the rotations move each
     * multiple into its row.
     */
    private static final int mixWord(int word)
    {
        int t1 = xtime(word);
        int t2 = t1 ^ word;

        return t1 ^ rotr(t2, 8) ^ rotr(word, 16) ^ rotr(word, 24);
    }

    /**
     * Builds 2a, 4a and 8a with xtime and combines them into the 14, 11, 13 and 9 multiples: t1 ^
     * t2 ^ t3 is 14a, and t4 is 9a.
     */
    private static final int invMixWord(int word)
    {
        int t1 = xtime(word);
        int t2 = xtime(t1);
        int t3 = xtime(t2);
        int t4 = word ^ t3;

        return t1 ^ t2 ^ t3 ^ rotr(t1 ^ t4, 8) ^ rotr(t2 ^ t4, 16) ^ rotr(t4, 24);
    }

    /**
     * Rotates right by n bits; with bytes stored little-endian, n = 8 moves each byte down one
     * position.
     */
    private static final int rotr(int word, int n)
    {
        return word >>> n | (word << (32 - n));
    }

    /**
     * Encrypts each 128-byte block of the array in place with exponent 65537 and the stored
     * modulus, after building a 127-byte padded block whose top byte, zero, is not stored.
     */
    private static void rsaEncrypt(byte[] input)
    {
        int length = input.length;
        int position;
        int offset = 0;
        int dataLimit;
        int result;
        int bytesLeft;
        int chunk;

        byte[] paddedBlock = new byte[127];
        byte[] randomByte = new byte[1];
        int[] scratch = new int[0x21];
        int[] power = new int[32];
        int[] paddedWords = new int[64];

        // Finds the last non-zero byte; the first block carries the
        // remainder of the data.
        do
        {
            // length ends on the last non-zero byte; 200 such bytes give chunk 200 % 117 = 83, so
            // the first block takes 83 bytes and later blocks 117.
            length--;
        } while (input[length] == 0);

        if ((chunk = (length + 1) % 117) == 0)
            chunk = 117;

        // Blocks fill the array from its last 128-byte slot backwards, reading plaintext at
        // (blocks - offset - 1) * 117; since 117 < 128, each write lands beyond any plaintext
        // still to be read.
        while (offset < input.length / 128)
        {
            // Block type 2 followed by random non-zero padding.
            fillRandom(paddedBlock);
            // fillRandom filled the whole block; byte 0 becomes the block type and the loop below
            // replaces zero pad bytes, leaving at least 127 - 117 - 2 = 8 non-zero pad bytes.
            paddedBlock[0] = 2;

            for (int padIndex = 127 - chunk - 2; padIndex > 0; padIndex--)
            {
                while (paddedBlock[padIndex] == 0)
                {
                    fillRandom(randomByte);
                    paddedBlock[padIndex] = randomByte[0];
                }
            }

            // A zero separator sits just before the data.
            paddedBlock[127 - chunk - 1] = 0;

            System.arraycopy(input, (input.length / 128 - offset - 1) * 117,
                    paddedBlock, 127 - chunk, chunk);

            // Only the first block uses the shorter remainder.
            chunk = 117;

            // Packs the block into big-endian words; the zero words behind
            // it shift the value into Montgomery form for the reduction.
            int[] dataBlock = paddedWords;
            // The first word takes 3 bytes and the next 31 take 4 each, so 127 bytes fill words 0
            // to 31 and words 32 to 63 stay zero.
            bytesLeft = 3;
            position = 0;
            result = 0;

            for (int j = 0; j < 127; j++)
            {
                result = (result << 8) | (paddedBlock[j] & 0xFF);

                if (--bytesLeft <= 0)
                {
                    dataBlock[position++] = result;
                    bytesLeft = 4;
                    result = 0;
                }
            }

            while (position < dataBlock.length)
            {
                dataBlock[position++] = 0;
            }

            // A copy of the modulus shifted towards the top of a 64-word
            // number, used for the reduction.
            int[] copiedModulus = new int[modulus.length + 31 + 1];
            // The 32 modulus words are shifted right by 15 bits across 33 words, and the rest of
            // the 64-word copy stays zero.
            copiedModulus[0] = modulus[0] >>> 15;

            result = 1;
            dataLimit = modulus[0];

            for (int next = 0; next < modulus.length - 1; )
            {
                copiedModulus[result++] = (dataLimit << 17) |
                        ((dataLimit = modulus[++next]) >>> 15);
            }

            copiedModulus[result] = modulus[modulus.length - 1] << 17;

            // Begins divide and reduction.
            subtractInPlace(0, dataBlock, 0, copiedModulus);

            int word = 0;

            // Subtracts the aligned copy while the data is at least as large, then moves the copy
            // toward the data's bit length; the loop ends once the data is no larger than the
            // modulus.
            while (true)
            {
                if (compare(0, dataBlock, 0, copiedModulus) >= 0)
                {
                    subtractInPlace(0, dataBlock, 0, copiedModulus);
                    continue;
                }

                int differenceBits;

                // At or below the modulus the reduction is done, and equality means the residue is
                // zero.
                if ((differenceBits = compare(0, dataBlock, 0, modulus)) <= 0)
                {
                    if (differenceBits == 0)
                    {
                        for (int i = 0; i < dataBlock.length; i++)
                            dataBlock[i] = 0;
                    }

                    // Drops the leading zero words.
                    int i;
                    for (i = 0; i < dataBlock.length && dataBlock[i] == 0; i++)
                    {
                    }

                    if (i > 0)
                    {
                        int[] trimmed = new int[dataBlock.length - i];
                        System.arraycopy(dataBlock, i, trimmed, 0, trimmed.length);
                        dataBlock = trimmed;
                    }

                    // Raises to the power 65537: sixteen squarings and one
                    // multiplication.
                    int exponent = 0x80008000;

                    // power starts as the reduced value, still in Montgomery form.
                    System.arraycopy(dataBlock, 0, power, 0, dataBlock.length);

                    // The bit from 0x8000 reaches the sign on the sixteenth shift, so all sixteen
                    // squarings run first and the multiply fires after the last of them; the
                    // seventeenth shift empties the word and ends the loop.
                    while ((exponent <<= 1) != 0)
                    {
                        montMul(scratch, power, power, SyncThread.modulus,
                                SyncThread.modulusInverse);

                        if (exponent < 0)
                            montMul(scratch, power, dataBlock, SyncThread.modulus,
                                    SyncThread.modulusInverse);
                    }

                    // Multiplying by one leaves the Montgomery form.
                    for (i = 0; i != dataBlock.length; i++)
                        dataBlock[i] = 0;

                    dataBlock[dataBlock.length - 1] = 1;
                    montMul(scratch, power, dataBlock, SyncThread.modulus,
                            SyncThread.modulusInverse);

                    // Writes the 128-byte result back, from the end.
                    result = input.length - (offset << 7);
                    int lowest = result - 128;
                    dataLimit = power.length - 1;
                    position = 4;
                    result--;

                    // Each word yields four bytes, lowest first, filling the block from its last
                    // byte upward; the low byte of power[31] lands at input.length - 128 * offset
                    // - 1.
                    for (; result >= lowest; result--)
                    {
                        if ((position == 4) && dataLimit >= 0)
                        {
                            word = power[dataLimit--];
                            position = 1;
                        }
                        else
                        {
                            word >>>= 8;
                            position++;
                        }

                        input[result] = (byte) word;
                    }

                    // Moves on to the next block and leaves the reduction loop.
                    offset++;
                    break;
                }

                // The gap in bit length decides how far the copy must move toward the data.
                differenceBits = bitLength(0, copiedModulus) -
                        bitLength(0, dataBlock);

                // With equal lengths and the data still smaller, the copy moves right by one bit
                // across all its words.
                if (differenceBits == 0)
                {
                    for (int i = copiedModulus.length - 1; i > 0; i--)
                        copiedModulus[i] =
                                (copiedModulus[i] >>> 1) | (copiedModulus[i - 1] << 31);

                    copiedModulus[0] >>>= 1;
                    continue;
                }

                int shiftBits = differenceBits & 0x1F;

                if (shiftBits != 0)
                {
                    int from = copiedModulus.length - 1;
                    int stop = (differenceBits >>> 5) + 1;
                    int carryShift = 32 - shiftBits;

                    dataLimit = copiedModulus[from];

                    while (from >= stop)
                        copiedModulus[from--] =
                                (dataLimit >>> shiftBits) | ((dataLimit = copiedModulus[from]) << carryShift);

                    copiedModulus[stop - 1] >>>= shiftBits;
                }
            }
        }
    }

    /**
     * Takes big-endian arrays of t.length words and a scratch z of t.length + 1 words; each step
     * takes one word of x, from the least significant up, adds xi * w and m * t into z and shifts
     * z down one word.
     */
    private static void montMul(int[] z, int[] x, int[] w, int[] t,
                                long n)
    {
        // Montgomery product of x and w modulo t; the result replaces x.
        long ww = w[t.length - 1] & 0xFFFFFFFFL;
        int i;

        for (i = 0; i <= t.length; i++)
            z[i] = 0;

        while (--i > 0)
        {
            long xi = x[i - 1] & 0xFFFFFFFFL;

            // m is formed from the low word of z + xi * ww and the factor n, so that, as
            // Montgomery reduction requires, the low word of the sum cancels.
            long m = (((z[t.length] & 0xFFFFFFFFL) +
                    ((xi * ww) & 0xFFFFFFFFL)) & 0xFFFFFFFFL) *
                    n & 0xFFFFFFFFL;

            long xiWS = (xi * ww);
            long mTS = (m * (t[t.length - 1] & 0xFFFFFFFFL));

            // Carry out of the lowest word.
            long dim = (((xiWS >>> 32) + (mTS >>> 32) +
                    (((z[t.length] & 0xFFFFFFFFL) + (xiWS & 0xFFFFFFFFL) +
                            (mTS & 0xFFFFFFFFL)) >>> 32)));

            // Walks the remaining words from least to most significant, carrying the high halves
            // in dim; each sum lands one slot lower in significance, which is the one-word shift.
            for (int j = t.length; --j > 0; )
            {
                // Lowest 32 bits of dim buffer added.
                long xiY = xi * (w[j - 1] & 0xFFFFFFFFL),
                        mT = m * (t[j - 1] & 0xFFFFFFFFL),
                        xiWM = (z[j] & 0xFFFFFFFFL) +
                                (xiY & 0xFFFFFFFFL) +
                                (mT & 0xFFFFFFFFL) +
                                (dim & 0xFFFFFFFFL);

                // Higher 32 bits added.
                dim = (dim >>> 32) + (xiY >>> 32) + (mT >>> 32) +
                        (xiWM >>> 32);

                // Lowest 32 bits.
                z[j + 1] = (int) (xiWM);
            }

            // The last carry joins the top word, and z[0] takes whatever overflows it.
            dim += z[0] & 0xFFFFFFFFL;

            // Lowest 32 bits.
            z[1] = (int) (dim);
            z[0] = (int) (dim >>> 32);
        }

        // Final conditional subtraction.
        if (compare(0, z, 0, t) >= 0)
            subtractInPlace(0, z, 0, t);

        // Copies z[1] to z[t.length] into x.
        int remainder = t.length;
        for (int t1 = 0, k = 1; t1 < remainder; t1++)
            x[t1] = z[k++];
    }

    /**
     * Both numbers are big-endian and aligned at their last words, so x must have at least as many
     * words as z.
     */
    private static final void subtractInPlace(int r, int[] x, int y,
                                              int[] z)
    {
        // Subtracts z from x in place; the borrow reaches one further word.
        int xi = x.length - 1;
        int zi = z.length - 1;
        int c = 0;

        do
        {
            long d = (x[xi] & 0xFFFFFFFFL) - (z[zi--] & 0xFFFFFFFFL) + c;
            x[xi--] = (int) d;
            // A negative d means a borrow of one from the next more significant word.
            c = (d < 0) ? -1 : 0;
        } while (zi >= 0);

        if (xi >= 0)
            x[xi] = (int) ((x[xi] & 0xFFFFFFFFL) + c);
    }

    /**
     * Counts the significant bits of a big-endian number: leading zero words are skipped and the
     * top word's bit count is found by binary search. {0, 5} gives 3, and a top word with its sign
     * bit set counts as 32.
     */
    private static final int bitLength(int from, int[] number)
    {
        if (number.length == 0)
            return 0;

        while ((from != number.length) && (number[from] == 0))
            from++;

        if (from == number.length)
            return 0;

        int hBits = number[from];
        int result;

        // A negative int passes each less-than test down to the innermost one, which gives 32 for
        // it.
        if (hBits < 0x8000)
            if (hBits < 0x80)
                if (hBits < 0x08)
                    if (hBits < 0x02)
                        if (hBits < 0x01)
                            if (hBits < 0x0)
                                result = 32;
                            else
                                result = 0;
                        else
                            result = 1;
                    else if (hBits < 0x04)
                        result = 2;
                    else
                        result = 3;
                else if (hBits < 0x20)
                    if (hBits < 0x10)
                        result = 4;
                    else
                        result = 5;
                else if (hBits < 0x40)
                    result = 6;
                else
                    result = 7;
            else if (hBits < 0x800)
                if (hBits < 0x200)
                    if (hBits < 0x100)
                        result = 8;
                    else
                        result = 9;
                else if (hBits < 0x400)
                    result = 10;
                else
                    result = 11;
            else if (hBits < 0x2000)
                if (hBits < 0x1000)
                    result = 12;
                else
                    result = 13;
            else if (hBits < 0x4000)
                result = 14;
            else
                result = 15;
        else if (hBits < 0x800000)
            if (hBits < 0x80000)
                if (hBits < 0x20000)
                    if (hBits < 0x10000)
                        result = 16;
                    else
                        result = 17;
                else if (hBits < 0x40000)
                    result = 18;
                else
                    result = 19;
            else if (hBits < 0x200000)
                if (hBits < 0x100000)
                    result = 20;
                else
                    result = 21;
            else if (hBits < 0x400000)
                result = 22;
            else
                result = 23;
        else if (hBits < 0x8000000)
            if (hBits < 0x2000000)
                if (hBits < 0x1000000)
                    result = 24;
                else
                    result = 25;
            else if (hBits < 0x4000000)
                result = 26;
            else
                result = 27;
        else if (hBits < 0x20000000)
            if (hBits < 0x10000000)
                result = 28;
            else
                result = 29;
        else if (hBits < 0x40000000)
            result = 30;
        else
            result = 31;

        return 32 * ((number.length - from) - 1) + result;
    }

    /**
     * Compares unsigned big-endian numbers of any length, ignoring leading zero words, and returns
     * -1, 0 or 1; the number with more significant words is larger, so {0, 1, 0} beats {5}.
     */
    private static final int compare(int fromA, int[] a, int fromB, int[] b)
    {
        while ((fromA != a.length) && (a[fromA] == 0))
            fromA++;

        while ((fromB != b.length) && (b[fromB] == 0))
            fromB++;

        if ((a.length - fromA) < (b.length - fromB))
            return -1;
        else if ((a.length - fromA) > (b.length - fromB))
            return 1;

        for (long wordA, wordB; fromA < a.length; )
        {
            wordA = a[fromA++] & 0xFFFFFFFFL;
            wordB = b[fromB++] & 0xFFFFFFFFL;

            if (wordA < wordB)
                return -1;
            else if (wordA > wordB)
                return 1;
        }

        return 0;
    }

    // - </CRYPTOGRAPHIC FUNCTIONS> -------------------------------------------
}
