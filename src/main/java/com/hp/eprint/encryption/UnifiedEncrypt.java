/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, deriving the key and IV
 * from the device's ANDROID_ID. The constructor reads that id, builds the key and IV specs, and
 * obtains one Cipher that both directions share. Each call re-initialises the cipher in the mode
 * it needs. Text goes out as Base64 of the ciphertext and comes back by reversing those steps. So
 * a value decrypts only on an instance that derived the same key and IV, from the same id or the
 * same fallbacks.
 */
package com.hp.eprint.encryption;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

import com.hp.android.print.utils.Log;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class UnifiedEncrypt
{
   /**
    * Shared by encrypt and decrypt, which each re-run init on it. Calls on one instance should
    * therefore not overlap across threads.
    */
   private Cipher cipher;
   private SecretKeySpec keyspec;
   private IvParameterSpec ivspec;

   private static final String TAG = UnifiedEncrypt.class.getName();

   // Fallbacks used when the device id is missing or shorter than 16 characters
   private String iv = "7f646bs87srfg2ad";
   private String key = "KEY_PLACEHOLDER_";
   private String charset = "UTF-8";

   public UnifiedEncrypt(Context context)
   {
      String secret = Settings.Secure.getString(context.getContentResolver(),
         Settings.Secure.ANDROID_ID);
      // For an id of 0123456789abcdef, the key bytes are 0123456789abcdef and the IV is
      // fedcba9876543210. Both are sixteen bytes, which gives AES-128 and matches the CBC block
      // size.
      ivspec = new IvParameterSpec(getIv(secret).getBytes());
      keyspec = new SecretKeySpec(getKey(secret).getBytes(), "AES");

      try
      {
         cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      }
      catch (NoSuchAlgorithmException e)
      {
         Log.d(TAG, "Error trying to get the algorithm to encrypt", e);
      }
      catch (NoSuchPaddingException e)
      {
         Log.d(TAG, "Error NoSuchPaddingException ", e);
      }
   }

   private String getKey(String secret)
   {
      if (secret != null && secret.length() >= 16)
      {
         key = secret.substring(0, 16);
      }
      return key;

   }

   private String getIv(String secret)
   {
      if (secret != null && secret.length() >= 16)
      {
         // Reversing the same prefix keeps the IV distinct from the key while still deriving it
         // only from the device id.
         iv = new StringBuilder(secret.substring(0, 16)).reverse().toString();
      }
      return iv;
   }

   public String encryptToString(String aValueToEncrypt) throws Exception
   {
      byte[] stringBytes = aValueToEncrypt.getBytes();
      // Base64.DEFAULT inserts line breaks into long output. decryptFromString decodes with the
      // same flag, so the round trip still works.
      String bytesEncryptedBase64 = Base64.encodeToString(encrypt(stringBytes), Base64.DEFAULT);
      return bytesEncryptedBase64;
   }

   public String decryptFromString(String aValueToDecript) throws Exception
   {
      byte[] base64DecodedBytes = Base64.decode(aValueToDecript, Base64.DEFAULT);
      byte[] decryptedBytes = decrypt(base64DecodedBytes);
      return new String(decryptedBytes, charset);
   }

   private byte[] encrypt(byte[] aStringBytes) throws Exception
   {
      // Null or empty input is rejected before the cipher is touched, so encryptToString of an
      // empty string throws.
      if (aStringBytes == null || aStringBytes.length == 0)
      {
         throw new Exception("Empty string");
      }
      byte[] encodedBytes = null;

      try
      {
         cipher.init(Cipher.ENCRYPT_MODE, keyspec, ivspec);
         encodedBytes = cipher.doFinal(aStringBytes);
      }
      catch (Exception e)
      {
         // Any cipher failure here is rethrown as a plain Exception carrying only the original
         // message, prefixed with [encrypt].
         throw new Exception("[encrypt] " + e.getMessage());
      }
      return encodedBytes;
   }

   private byte[] decrypt(byte[] aStringBytes) throws Exception
   {
      if (aStringBytes == null || aStringBytes.length == 0)
      {
         throw new Exception("Empty string");
      }
      byte[] decodedBytes = null;

      try
      {
         cipher.init(Cipher.DECRYPT_MODE, keyspec, ivspec);
         decodedBytes = cipher.doFinal(aStringBytes);
      }
      catch (Exception e)
      {
         // A wrong key or IV usually surfaces here as a padding failure from doFinal, rethrown
         // with a [decrypt] prefix.
         throw new Exception("[decrypt] " + e.getMessage());
      }
      return decodedBytes;
   }
}
