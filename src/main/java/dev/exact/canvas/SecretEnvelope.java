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
        final byte[] decode = Base64.getDecoder().decode(envelope);
        boolean malformed = true;
        if (decode.length >= 89 && decode[0] == 1) {
            malformed = false;
        }
        if (malformed) {
            IllegalRangeThrower.fail("Failed requirement.");
            return null;
        }
        final byte[] bytes = (aadPrefix + name).getBytes(CharsetHolder.CHARSET);
        final byte[] decrypt = decrypt((SecretKey) wrappingKey.invoke(Boolean.FALSE), bytes, ArrayUtils.copyOfRange(decode, 1, 61));
        try {
            boolean validKey = true;
            if (decrypt.length != 32) {
                validKey = false;
            }
            if (validKey == false) throw new IllegalArgumentException("Failed requirement.");
            final SecretKeySpec secretKeySpec = new SecretKeySpec(decrypt, "AES");
            final byte[] decrypt2 = decrypt(secretKeySpec, bytes, ArrayUtils.copyOfRange(decode, 61, decode.length));
            try {
                return CharsetHolder.CHARSET.newDecoder().decode(ByteBuffer.wrap(decrypt2)).toString();
            } finally {
                ArrayUtils.clear(decrypt2);
            }
        } finally {
            Arrays.fill(decrypt, 0, decrypt.length, (byte) 0);
        }
    }

    public final String seal(final String name, final String value) throws IllegalBlockSizeException, BadPaddingException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException {
        final byte[] array = new byte[32];
        new SecureRandom().nextBytes(array);
        final byte[] bytes = value.getBytes(CharsetHolder.CHARSET);
        try {
            final byte[] bytes2 = (aadPrefix + name).getBytes(CharsetHolder.CHARSET);
            return Base64.getEncoder().encodeToString(ArrayUtils.concat(ArrayUtils.concat(new byte[] { 1 }, encrypt((SecretKey) wrappingKey.invoke(Boolean.TRUE), bytes2, array)), encrypt(new SecretKeySpec(array, "AES"), bytes2, bytes)));
        } finally {
            Arrays.fill(array, 0, 32, (byte) 0);
            Arrays.fill(bytes, 0, bytes.length, (byte) 0);
        }
    }

    private final byte[] encrypt(final SecretKey secretKey, final byte[] aad, final byte[] plain) throws IllegalBlockSizeException, BadPaddingException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException {
        final Cipher instance = Cipher.getInstance("AES/GCM/NoPadding");
        instance.init(1, secretKey);
        instance.updateAAD(aad);
        final byte[] iv = instance.getIV();
        final byte[] doFinal = instance.doFinal(plain);
        return ArrayUtils.concat(iv, doFinal);
    }

    private final byte[] decrypt(final SecretKey secretKey, final byte[] aad, final byte[] sealed) throws IllegalBlockSizeException, InvalidAlgorithmParameterException, BadPaddingException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException {
        if (sealed.length < 28) {
            IllegalRangeThrower.fail("Failed requirement.");
            return null;
        }
        final Cipher instance = Cipher.getInstance("AES/GCM/NoPadding");
        instance.init(2, secretKey, new GCMParameterSpec(128, sealed, 0, 12));
        instance.updateAAD(aad);
        return instance.doFinal(sealed, 12, sealed.length - 12);
    }
}
