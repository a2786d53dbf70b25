package dev.exact.canvas;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import unnamed.ArrayUtils;
import unnamed.CharsetHolder;
import unnamed.IllegalRangeThrower;
import unnamed.ResultCallback;

/**
 * Secret-at-rest envelope. A per-entry 256-bit data key encrypts the plaintext with AES-GCM. The data key is itself
 * wrapped by the key the wrappingKey callback hands over, and both layers are bound to the entry name through the AAD.
 */
public final class SecretEnvelope {
    private final String aadPrefix = "exact.secrets.v1" + '\u0000';

    private final ResultCallback wrappingKey;

    public SecretEnvelope(final ResultCallback wrappingKey) {
        this.wrappingKey = wrappingKey;
    }

    public final String open(final String name, final String envelope) throws IllegalBlockSizeException, InvalidAlgorithmParameterException, BadPaddingException, NoSuchPaddingException, NoSuchAlgorithmException, CharacterCodingException, InvalidKeyException {
        final byte[] sealed = Base64.getDecoder().decode(envelope);
        if (sealed.length < 89 || sealed[0] != 1) {
            IllegalRangeThrower.fail("Failed requirement.");
            return null;
        }
        final byte[] aad = (aadPrefix + name).getBytes(CharsetHolder.CHARSET);
        final byte[] dataKey = decrypt((SecretKey) wrappingKey.invoke(Boolean.FALSE), aad, ArrayUtils.copyOfRange(sealed, 1, 61));
        try {
            if (dataKey.length != 32) throw new IllegalArgumentException("Failed requirement.");
            final byte[] plain = decrypt(new SecretKeySpec(dataKey, "AES"), aad, ArrayUtils.copyOfRange(sealed, 61, sealed.length));
            try {
                return CharsetHolder.CHARSET.newDecoder().decode(ByteBuffer.wrap(plain)).toString();
            } finally {
                ArrayUtils.clear(plain);
            }
        } finally {
            Arrays.fill(dataKey, 0, dataKey.length, (byte) 0);
        }
    }

    public final String seal(final String name, final String value) throws IllegalBlockSizeException, BadPaddingException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException {
        final byte[] dataKey = new byte[32];
        new SecureRandom().nextBytes(dataKey);
        final byte[] plain = value.getBytes(CharsetHolder.CHARSET);
        try {
            final byte[] aad = (aadPrefix + name).getBytes(CharsetHolder.CHARSET);
            return Base64.getEncoder().encodeToString(ArrayUtils.concat(ArrayUtils.concat(new byte[] { 1 }, encrypt((SecretKey) wrappingKey.invoke(Boolean.TRUE), aad, dataKey)), encrypt(new SecretKeySpec(dataKey, "AES"), aad, plain)));
        } finally {
            Arrays.fill(dataKey, 0, 32, (byte) 0);
            Arrays.fill(plain, 0, plain.length, (byte) 0);
        }
    }

    private final byte[] encrypt(final SecretKey secretKey, final byte[] aad, final byte[] plain) throws IllegalBlockSizeException, BadPaddingException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException {
        final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        cipher.updateAAD(aad);
        final byte[] iv = cipher.getIV();
        return ArrayUtils.concat(iv, cipher.doFinal(plain));
    }

    private final byte[] decrypt(final SecretKey secretKey, final byte[] aad, final byte[] sealed) throws IllegalBlockSizeException, InvalidAlgorithmParameterException, BadPaddingException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException {
        if (sealed.length < 28) {
            IllegalRangeThrower.fail("Failed requirement.");
            return null;
        }
        final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(128, sealed, 0, 12));
        cipher.updateAAD(aad);
        return cipher.doFinal(sealed, 12, sealed.length - 12);
    }
}
