/*
 * Checks SyncThread's own RSA and AES against the JDK. The key material is loaded into
 * SyncThread's static arrays, and its private methods are called by reflection. For RSA, a
 * two-block serialized chain is encrypted here and CasinoServer decrypts it. For AES, 48 bytes are
 * encrypted for the JDK to decrypt, and a JDK-encrypted reply goes through readPayload. The
 * S-boxes are computed from GF(2^8) arithmetic in sub and multiply before use.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;

import org.junit.Test;

/** SyncThread's RSA and AES against the JDK's, with the stand-in server's key */
public class CryptoTest {

    /**
     * Looks up a private static method by name and exact parameter types. invoke with a null
     * target works only because it is static.
     */
    static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method method = SyncThread.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(null, args);
    }

    @Test
    public void rsaPacketsDecryptWithTheJdk() throws Exception {
        BigInteger n = CasinoServer.MODULUS;
        // Stores the modulus as 32 words of 32 bits, most significant first. Word i is n shifted
        // right by 32*(31 - i), cut to its low 32 bits by intValue.
        for (int i = 0; i < 32; i++) SyncThread.modulus[i] = n.shiftRight(32 * (31 - i)).intValue();
        BigInteger two32 = BigInteger.ONE.shiftLeft(32);
        // 2^32 minus the inverse of n modulo 2^32, which is the negated inverse held as a positive
        // long. modInverse throws if n is even.
        SyncThread.modulusInverse = two32.subtract(n.modInverse(two32)).longValue();

        // Two blocks: 117 bytes and the rest, ending with the end tag
        DataRecord chain = new DataRecord(0x10000, 0x4C, null);
        chain.appendObject(0xC0003, "device-0123456789-0123456789-0123456789-0123456789-0123456789-0123456789-0123456789-0123456789");
        chain.appendObject(0x1100FF, new byte[32]);
        chain.appendObject(0xC0004, "a player with a long name to fill a second block of the packet");
        chain.appendLong(0x7F, 0);
        // The asserted length of 256 confirms that the chain filled two 128-byte blocks.
        byte[] packet = chain.serialize(117, 128);
        assertEquals(2 * 128, packet.length);
        // rsaEncrypt works in place on packet, so the plain bytes are copied first.
        byte[] plain = Arrays.copyOf(packet, packet.length);

        call("rsaEncrypt", new Class<?>[] { byte[].class }, packet);
        byte[] decrypted = CasinoServer.rsaDecrypt(packet);
        // Trailing zero bytes of the plain packet are dropped before comparing, because the
        // decrypted result ends where the data ends.
        int end = plain.length;
        while (plain[end - 1] == 0) end--;
        assertArrayEquals(Arrays.copyOf(plain, end), decrypted);
    }

    @Test
    public void aesMatchesTheJdkBothWays() throws Exception {
        byte[] key = new byte[32];
        // A fixed 32-byte key: 1, 8, 15 and so on.
        for (int i = 0; i < key.length; i++) key[i] = (byte) (i * 7 + 1);
        Field seed = SyncThread.class.getDeclaredField("sessionKey");
        seed.setAccessible(true);
        // Copies into the array that sessionKey already holds instead of replacing it.
        System.arraycopy(key, 0, (byte[]) seed.get(null), 0, 32);
        byte[] sbox = new byte[256], inverse = new byte[256];
        Cipher jdk = Cipher.getInstance("AES/ECB/NoPadding");
        for (int x = 0; x < 256; x++) {
            sbox[x] = (byte) sub(x);
            // inverse[s] = x wherever sbox[x] = s. The & 255 turns the signed byte into an index.
            inverse[sbox[x] & 255] = (byte) x;
        }
        System.arraycopy(sbox, 0, SyncThread.sbox, 0, 256);
        System.arraycopy(inverse, 0, SyncThread.inverseSbox, 0, 256);

        byte[] data = new byte[48];
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 13);
        byte[] encrypted = data.clone();
        // Encrypts encrypted in place. 48 bytes is three 16-byte blocks, which the unpadded JDK
        // ECB decryption requires.
        call("aesProcess", new Class<?>[] { boolean.class, byte[].class }, true, encrypted);
        assertArrayEquals(data, CasinoServer.aes(Cipher.DECRYPT_MODE, key, encrypted));

        // A reply payload: type 'A', three base64 digits of length, base64 of what the JDK encrypted
        String text = Base64.getEncoder().encodeToString(CasinoServer.aes(Cipher.ENCRYPT_MODE, key, data));
        // 48 bytes give 64 base64 characters, and that length goes in three base64 digits.
        // ISO-8859-1 maps each character to one byte.
        byte[] payload = ("A" + CasinoServer.base64Digits(text.length(), 3) + text).getBytes("ISO-8859-1");
        byte[] read = (byte[]) call("readPayload", new Class<?>[] { java.io.InputStream.class }, new ByteArrayInputStream(payload));
        // Only the first 48 bytes of what readPayload returns are compared.
        assertArrayEquals(data, Arrays.copyOf(read, data.length));
    }

    /** The AES S-box from its definition: the inverse in GF(2^8), then the affine map */
    static int sub(int x) {
        // Finds the inverse by trying every y. For x = 0 the loop is skipped and the inverse stays
        // 0, so sub(0) = 0x63. For x = 1 the inverse is 1, the four rotations XOR to 0x1F, and
        // 0x1F ^ 0x63 gives 0x7C.
        int inverse = 0;
        for (int y = 1; y < 256 && x != 0; y++) if (multiply(x, y) == 1) inverse = y;
        int s = inverse;
        for (int i = 1; i < 5; i++) s ^= (inverse << i | inverse >> (8 - i)) & 255;
        return s ^ 0x63;
    }

    /**
     * Shift-and-add without carries. Whenever a passes bit 7 it is reduced by XOR with 0x11B.
     * Example: multiply(0x80, 2) shifts 0x80 to 0x100, reduces it to 0x1B, and returns 0x1B.
     */
    static int multiply(int a, int b) {
        int p = 0;
        for (; b != 0; b >>= 1, a = a << 1 ^ ((a & 0x80) != 0 ? 0x11B : 0)) if ((b & 1) != 0) p ^= a;
        return p;
    }
}
