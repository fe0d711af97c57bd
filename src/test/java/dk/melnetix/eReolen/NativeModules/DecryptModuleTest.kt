package dk.melnetix.eReolen.NativeModules

import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Promise
import dk.melnetix.eReolen.MainActivity
import java.io.File
import java.io.FileNotFoundException
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The Decrypt module, as JavaScript calls it on the module MainApplication's packages
 * made, with the key and IV the keys stand-in reads from its setting. All Decrypt tests stay in
 * this class: the native keys library loads in one class loader only.
 */
@RunWith(RobolectricTestRunner::class)
class DecryptModuleTest {
    private val random = SecureRandom()
    private val key = ByteArray(32).also { random.nextBytes(it) }
    private val iv = ByteArray(16).also { random.nextBytes(it) }

    /** What JavaScript's promise receives. */
    private class Answer : Promise {
        var value: Any? = null
        var error: Throwable? = null
        override fun resolve(value: Any?) { this.value = value }
        override fun reject(throwable: Throwable) { error = throwable }
    }

    @Before
    fun setKeySetting() {
        System.setProperty("library.decryptKey", Base64.getEncoder().encodeToString(key))
        System.setProperty("library.decryptIv", Base64.getEncoder().encodeToString(iv))
    }

    private fun module(): DecryptModule {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        return (RuntimeEnvironment.getApplication() as ReactApplication).reactNativeHost
            .reactInstanceManager.nativeModules.single { it.name == "Decrypt" } as DecryptModule
    }

    private fun encrypt(plain: ByteArray): ByteArray = Cipher.getInstance("AES/CBC/PKCS5Padding")
        .also { it.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv)) }.doFinal(plain)

    @Test
    fun decryptsTextAndFiles() {
        val module = module()
        // Several 1024-byte reads, with multi-byte characters across their edges.
        val text = "Læs løs: æbler, øer og åer – ".repeat(100)
        val encrypted = encrypt(text.toByteArray())

        val decrypted = Answer().also { module.decrypt(Base64.getEncoder().encodeToString(encrypted), it) }
        assertEquals(text, decrypted.value)

        val dir = RuntimeEnvironment.getApplication().filesDir
        val input = File(dir, "book.enc").apply { writeBytes(encrypted) }
        val output = File(dir, "book.txt")
        val written = Answer().also { module.decryptFile(input.path, output.path, it) }
        assertEquals(output.path, written.value)
        assertEquals(text, output.readText())

        val read = Answer().also { module.decryptFileAndGet(input.path, it) }
        assertEquals(text, read.value)
    }

    @Test
    fun badCiphertextAndMissingFilesReject() {
        val module = module()
        val bad = Answer().also { module.decrypt(Base64.getEncoder().encodeToString(ByteArray(20)), it) }
        assertNull(bad.value)
        assertTrue(bad.error is IllegalBlockSizeException)
        val notBase64 = Answer().also { module.decrypt("not Base64!", it) }
        assertTrue(notBase64.error is IllegalArgumentException)

        val missing = File(RuntimeEnvironment.getApplication().filesDir, "missing.enc").path
        val output = File(RuntimeEnvironment.getApplication().filesDir, "out.txt")
        val file = Answer().also { module.decryptFile(missing, output.path, it) }
        assertTrue(file.error is FileNotFoundException)
        assertNull(file.value)
        assertFalse(output.exists())
        val got = Answer().also { module.decryptFileAndGet(missing, it) }
        assertTrue(got.error is FileNotFoundException)
        assertNull(got.value)
    }
}
