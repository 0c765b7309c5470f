/*
 * Encrypts and decrypts bytes and Base64 text with AES, using one of two key modes. When a 32-byte
 * key and an IV are given, the ciphers run in CBC with PKCS5 padding. Otherwise a text key is cut
 * or padded to 16 characters and used with the provider's default "AES" transformation. An
 * instance builds its encrypt and decrypt ciphers once in the constructor and reuses them, while
 * the static overloads build a fresh cipher on each call with the same branching. getKey derives
 * the 32-byte key from a password and salt, and encode/decode wrap the byte methods with Base64.
 */
package co.talravio.DataVaultPasswordManager;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;

public class AES {

	/**
	 * These iteration counts are public values for callers to pass to getKey; nothing inside this
	 * class reads them.
	 */
	final static public int OLD_ITERATION_COUNT = 10000;
	final static public int NEW_ITERATION_COUNT = 2000;
	final static public int SYNC_ITERATION_COUNT = 20000;

	/**
	 * Both ciphers are set up once in the constructor and serve every later call on the instance;
	 * doFinal resets a cipher to its initialised state, so each call handles one whole message
	 * with the same key and IV.
	 */
	private Cipher _ecipher;
	private Cipher _dcipher;

	/**
	 * codeKey32 takes precedence: when it is non-null, codeKey is ignored, and iv is only read in
	 * that branch. init throws if the IV is not 16 bytes or the key length is not a valid AES
	 * size.
	 */
	public AES(String codeKey, byte[] codeKey32, byte[] iv) throws Exception {
	    if (codeKey32 != null) {
            // The key length picks the AES variant; the 32 bytes returned by getKey give AES-256.
            SecretKey codeKey32Key = new SecretKeySpec(codeKey32, "AES/CBC/PKCS5Padding");
            _dcipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            _dcipher.init(Cipher.DECRYPT_MODE, codeKey32Key, new IvParameterSpec(iv));
            _ecipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            _ecipher.init(Cipher.ENCRYPT_MODE, codeKey32Key, new IvParameterSpec(iv));
        }
        else {
            // The normalised 16 characters become key bytes through the platform default charset;
            // 16 ASCII characters give a 16-byte AES-128 key.
            codeKey = get16LengthPassword(codeKey);
            SecretKey key = new SecretKeySpec(codeKey.getBytes(), "AES");
            _dcipher = Cipher.getInstance("AES");
            _dcipher.init(Cipher.DECRYPT_MODE, key);
            _ecipher = Cipher.getInstance("AES");
            _ecipher.init(Cipher.ENCRYPT_MODE, key);
        }
	}

	/**
	 * Always returns exactly 16 characters. Longer keys are truncated, and shorter ones are padded
	 * with the leading characters of the fixed constant. For example, "secret" (6 chars) gets the
	 * constant's first 10 characters appended, and an empty key becomes the whole constant. A null
	 * key throws NullPointerException.
	 */
	protected static String get16LengthPassword(String codeKey) {
		if (codeKey.length() > 16) {
			codeKey = codeKey.substring(0, 16);
		}
		if (codeKey.length() < 16) {
			codeKey = codeKey
					+ new String("FEDCBA9876543210".getBytes(), 0,
							16 - codeKey.length());
		}
		return codeKey;
	}

	/**
	 * Uses PBKDF2 with HMAC-SHA256 (PKCS5S2 over SHA256Digest) on the UTF-8 bytes of the password
	 * and requests 32*8 = 256 bits, so the result is a 32-byte array suited to codeKey32. The same
	 * password, salt and count always give the same key.
	 */
	public static byte[] getKey(String password, byte[] salt, int iterationCount) {
		PKCS5S2ParametersGenerator gen=new PKCS5S2ParametersGenerator(new SHA256Digest());
		gen.init(PBEParametersGenerator.PKCS5PasswordToUTF8Bytes(password.toCharArray()), salt, iterationCount);
		KeyParameter params=(KeyParameter)gen.generateDerivedMacParameters(32*8);
		return params.getKey();
	}


	/**
	 * Null or empty input returns an empty array without touching the cipher, so empty ciphertext
	 * maps to empty plaintext. A wrong key or a bad padding surfaces as an exception from doFinal.
	 */
	public byte[] decrypt(byte[] encryptedBytes) throws Exception {
		if (encryptedBytes == null || encryptedBytes.length == 0)
			return "".getBytes();
		return _dcipher.doFinal(encryptedBytes);
	}

    /**
     * One-shot form of the constructor plus decrypt, building a new Cipher on every call.
     */
    public static byte[] decrypt(byte[] encryptedBytes, String codeKey, byte[] codeKey32, byte[] iv) throws Exception {
        if (encryptedBytes == null || encryptedBytes.length == 0)
            return "".getBytes();
        Cipher dcipher;
        if (codeKey32 != null) {
            SecretKey codeKey32Key = new SecretKeySpec(codeKey32, "AES/CBC/PKCS5Padding");
            dcipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            dcipher.init(Cipher.DECRYPT_MODE, codeKey32Key, new IvParameterSpec(iv));
        }
        else {
            codeKey = get16LengthPassword(codeKey);
            SecretKey key = new SecretKeySpec(codeKey.getBytes(), "AES");
            dcipher = Cipher.getInstance("AES");
            dcipher.init(Cipher.DECRYPT_MODE, key);
        }
        return dcipher.doFinal(encryptedBytes);
    }

	/**
	 * Empty input returns empty output rather than one padded block, which keeps it symmetric with
	 * decrypt's empty case.
	 */
	public byte[] encrypt(byte[] source) throws Exception {
		if (source == null || source.length == 0)
			return "".getBytes();
		return _ecipher.doFinal(source);
	}

    public static byte[] encrypt(byte[] source, String codeKey, byte[] codeKey32, byte[] iv) throws Exception {
        if (source == null || source.length == 0)
            return "".getBytes();
        Cipher ecipher;
        if (codeKey32 != null) {
            SecretKey codeKey32Key = new SecretKeySpec(codeKey32, "AES/CBC/PKCS5Padding");
            ecipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            ecipher.init(Cipher.ENCRYPT_MODE, codeKey32Key, new IvParameterSpec(iv));
        }
        else {
            codeKey = get16LengthPassword(codeKey);
            SecretKey key = new SecretKeySpec(codeKey.getBytes(), "AES");
            ecipher = Cipher.getInstance("AES");
            ecipher.init(Cipher.ENCRYPT_MODE, key);
        }
        return ecipher.doFinal(source);
    }

	/**
	 * Converts to bytes and back with the platform default charset; decode runs the same steps in
	 * reverse order.
	 */
	String encode(String decoded) throws Exception {
		return new String(Base64.encode(encrypt(decoded.getBytes())));
	}

    public static String encode(String decoded, String codeKey, byte[] codeKey32, byte[] iv) throws Exception {
        return new String(Base64.encode(encrypt(decoded.getBytes(), codeKey, codeKey32, iv)));
    }

	String decode(String encoded) throws Exception {
		return new String(decrypt(Base64.decode(encoded)));
	}

    public static String decode(String encoded, String codeKey, byte[] codeKey32, byte[] iv) throws Exception {
        return new String(decrypt(Base64.decode(encoded), codeKey, codeKey32, iv));
    }
}
