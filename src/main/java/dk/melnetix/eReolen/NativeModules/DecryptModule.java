/*
 * Bridge module, exposed to JavaScript as "Decrypt", that decrypts AES-CBC data using a key and IV
 * returned by the native "keys" library. Each of the three methods fetches and Base64-decodes both
 * values, builds a fresh Cipher and reports its outcome through the React promise. decrypt takes
 * Base64 text and resolves the plaintext, decryptFile streams one file into another and resolves
 * the output path, and decryptFileAndGet reads a whole file into memory and resolves it as UTF-8
 * text. Nothing is shared between calls except the context and the algorithm string.
 */
package dk.melnetix.eReolen.NativeModules;

import android.content.Context;
import android.util.Base64;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class DecryptModule extends ReactContextBaseJavaModule {

    private Context context;
    /**
     * Used as the Cipher transformation and also passed unchanged as the algorithm name of each
     * SecretKeySpec.
     */
    private String ALGORITHM = "AES/CBC/PKCS7Padding";

    static {
        // Runs once when the class is first loaded; if the library cannot be loaded, class
        // initialisation fails and the native methods below are unusable.
        System.loadLibrary("keys");
    }
    /**
     * Both results must be Base64 text, since every method decodes them with Base64.DEFAULT; the
     * key's byte length selects the AES key size and the IV must be 16 bytes for CBC.
     */
    public native String getKeyString();
    public native String getIvString();

    public DecryptModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.context = reactContext;
    }
    @Override
    public String getName() {
        return "Decrypt";
    }

    @ReactMethod
    public void decrypt(String text, Promise promise) {
        // Key and IV decoding runs outside the try, so a malformed native value throws
        // IllegalArgumentException to the bridge instead of rejecting the promise.
        SecretKey key = new SecretKeySpec(Base64.decode(this.getKeyString(), Base64.DEFAULT), ALGORITHM);
        IvParameterSpec iv = new IvParameterSpec(Base64.decode(this.getIvString(), Base64.DEFAULT));

        try {
            Cipher cipher = Cipher.getInstance(this.ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, key, iv);

            // The input must be Base64 without line wrapping; other text rejects the promise. The
            // result is then decrypted and unpadded in a single call.
            byte[] decodedEncrypted = Base64.decode(text, Base64.NO_WRAP);
            // A wrong key or IV or corrupted data normally fails here with BadPaddingException,
            // and input whose length is not a multiple of 16 bytes fails with
            // IllegalBlockSizeException; both reject the promise.
            byte[] decoded = cipher.doFinal(decodedEncrypted);

            // Invalid UTF-8 byte sequences are replaced with substitute characters rather than
            // causing a rejection.
            promise.resolve(new String(decoded, "UTF-8"));
        } catch (UnsupportedEncodingException | NoSuchAlgorithmException | InvalidKeyException | InvalidAlgorithmParameterException | NoSuchPaddingException | BadPaddingException | IllegalBlockSizeException | IllegalArgumentException e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void decryptFile(String in, String out, Promise promise) {
        SecretKey key = new SecretKeySpec(Base64.decode(this.getKeyString(), Base64.DEFAULT), ALGORITHM);
        IvParameterSpec iv = new IvParameterSpec(Base64.decode(this.getIvString(), Base64.DEFAULT));

        // Setup errors reject and return before any file is opened, so no output file is created
        // for them.
        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance(this.ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
        } catch (NoSuchAlgorithmException | InvalidKeyException | InvalidAlgorithmParameterException | NoSuchPaddingException e) {
            promise.reject(e);
            return;
        }

        File inputFile = new File(in);
        File outputFile = new File(out);
        // Fixed 1024-byte buffer, so memory use does not grow with file size.
        byte[] buffer = new byte[1024];
        // CipherInputStream decrypts as bytes are read and removes the final padding when the
        // input ends.
        try (CipherInputStream cipherInput = new CipherInputStream(new FileInputStream(inputFile), cipher);
             FileOutputStream fileOut = new FileOutputStream(outputFile)) {
            int bytesRead;
            while ((bytesRead = cipherInput.read(buffer, 0, 1024)) != -1) {
                fileOut.write(buffer, 0, bytesRead);
            }
            fileOut.flush();
            // try-with-resources closes both streams again afterwards; closing an already closed
            // stream has no effect.
            fileOut.close();
            cipherInput.close();
        } catch (IOException e){
            // A read or write failure rejects the promise but leaves any bytes already written in
            // the output file.
            promise.reject(e);
            return;
        }
        // Resolves with the same path string the caller passed in.
        promise.resolve(out);
    }

    @ReactMethod
    public void decryptFileAndGet(String in, Promise promise) {
        SecretKey key = new SecretKeySpec(Base64.decode(this.getKeyString(), Base64.DEFAULT), ALGORITHM);
        IvParameterSpec iv = new IvParameterSpec(Base64.decode(this.getIvString(), Base64.DEFAULT));

        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance(this.ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
        } catch (NoSuchAlgorithmException | InvalidKeyException | InvalidAlgorithmParameterException | NoSuchPaddingException e) {
            promise.reject(e);
            return;
        }

        File inputFile = new File(in);
        byte[] buffer = new byte[1024];
        try (CipherInputStream cipherInput = new CipherInputStream(new FileInputStream(inputFile), cipher)) {
            // Unlike decryptFile, the whole plaintext is kept in memory, so memory use grows with
            // file size.
            ByteArrayOutputStream fileOut = new ByteArrayOutputStream();
            int bytesRead;
            while ((bytesRead = cipherInput.read(buffer, 0, 1024)) != -1) {
                fileOut.write(buffer, 0, bytesRead);
            }
            cipherInput.close();
            // Decoding the collected bytes in one call keeps multi-byte characters intact even
            // when they straddle two 1024-byte reads.
            promise.resolve(fileOut.toString("UTF-8"));
        } catch (IOException e){
            promise.reject(e);
        }
    }
}
