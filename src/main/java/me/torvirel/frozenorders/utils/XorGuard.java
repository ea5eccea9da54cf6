/*
 * Turns strings into Base64 tokens by XOR-ing their UTF-8 bytes with a repeating built-in key,
 * which can be mixed with a caller-supplied key. It also reverses the process. Because XOR undoes
 * itself, decrypt applies the same key to the decoded bytes. A token only comes back intact when
 * decrypted with the same extra key, or with none, as when it was made.
 */
package me.torvirel.frozenorders.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class XorGuard {

  private XorGuard() {

  }

  /**
   * Built once when the class loads and shared by every call.
   */
  private static final byte[] INTERNAL_KEY = buildKey();

  private static byte[] buildKey() {
    // Placeholder key bytes
    int[] parts = {
            0x43, 0x48, 0x41, 0x4E, 0x47, 0x45,
            0x5F, 0x4D, 0x45
    };

    byte[] key = new byte[parts.length];

    for (int i = 0; i < parts.length; i++) {
      key[i] = (byte) parts[i];
    }

    return key;
  }

  // Encryption

  public static String encrypt(String plain) {
    byte[] data = plain.getBytes(StandardCharsets.UTF_8);
    byte[] result = xor(data, INTERNAL_KEY);
    return Base64.getEncoder().encodeToString(result);
  }

  public static String encrypt(String plain, String extraKey) {
    byte[] data = plain.getBytes(StandardCharsets.UTF_8);
    byte[] extra = extraKey.getBytes(StandardCharsets.UTF_8);
    byte[] combined = blendKeys(INTERNAL_KEY, extra);
    byte[] result = xor(data, combined);
    return Base64.getEncoder().encodeToString(result);
  }

  // Decryption

  public static String decrypt(String token) {
    // Text that is not valid Base64 makes the decoder throw IllegalArgumentException, which is not
    // caught here.
    byte[] data = Base64.getDecoder().decode(token);
    byte[] result = xor(data, INTERNAL_KEY);
    // Bytes that are not valid UTF-8 after the XOR become replacement characters rather than an
    // error.
    return new String(result, StandardCharsets.UTF_8);
  }

  public static String decrypt(String token, String extraKey) {
    byte[] data = Base64.getDecoder().decode(token);
    byte[] extra = extraKey.getBytes(StandardCharsets.UTF_8);
    byte[] combined = blendKeys(INTERNAL_KEY, extra);
    byte[] result = xor(data, combined);
    return new String(result, StandardCharsets.UTF_8);
  }

  public static String obfuscate(String input) {
    // Delegates to the single-key encrypt, so its output is read back with decrypt(String).
    return encrypt(input);
  }

  private static byte[] xor(byte[] data, byte[] key) {
    byte[] out = new byte[data.length];
    // The key index wraps with i % key.length, so the key repeats over longer data.
    for (int i = 0; i < data.length; i++) {
      out[i] = (byte) (data[i] ^ key[i % key.length]);
    }
    return out;
  }

  /**
   * XORs the two keys position by position, cycling the shorter one. With lengths 9 and 4, the
   * result has 9 bytes, and b is read at indices 0,1,2,3,0,1,2,3,0. An empty extraKey makes
   * b.length zero, and the modulo throws ArithmeticException.
   */
  private static byte[] blendKeys(byte[] a, byte[] b) {
    int len = Math.max(a.length, b.length);
    byte[] out = new byte[len];
    for (int i = 0; i < len; i++) {
      byte left = a[i % a.length];
      byte right = b[i % b.length];
      out[i] = (byte) (left ^ right);
    }
    return out;

  }

}
