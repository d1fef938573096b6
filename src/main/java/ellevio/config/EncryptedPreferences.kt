/*
 * Adds encryption of both preference names and values on top of Preferences. configure derives a
 * password-based key from a secret, salts it with the device's ANDROID_ID, and initializes one
 * encrypting and one decrypting cipher. EncryptedStringPreference routes each read and write
 * through encrypt and decrypt. A subclass must call configure before any property is accessed,
 * because doFinal on an uninitialized Cipher throws.
 */
package ellevio.config

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import android.util.Base64
import java.io.UnsupportedEncodingException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.spec.InvalidKeySpecException
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.PBEParameterSpec
import kotlin.reflect.KProperty
import kotlin.text.Charsets.UTF_8

@Suppress("DEPRECATION")
open class EncryptedPreferences(
    private val context: Context,
    name: SharedPreferenceNames
) : Preferences(
    context = context,
    name
)
{
    /**
     * Keeping two instances lets each cipher stay in its own mode and be locked on its own
     * monitor.
     */
    private val pbeCipherDecrypt : Cipher = Cipher.getInstance("PBEWithMD5AndDES")
    private val pbeCipherEncrypt : Cipher = Cipher.getInstance("PBEWithMD5AndDES")

    protected fun configure(secret: CharArray)
    {
        val factory = SecretKeyFactory.getInstance("PBEWithMD5AndDES")
        val key: SecretKey = factory.generateSecret(PBEKeySpec(secret))
        val systemId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?: "HIWUEHFUFOHIWU237LEUWOUH"
        // The salt is the first 8 bytes of the UTF-8 ID. copyOf pads a shorter ID with zero bytes.
        val salt = systemId.toByteArray(UTF_8).copyOf(8)

        // With a fixed key, salt and iteration count of 20, the same input always encrypts to the
        // same text, so stored names can be looked up again.
        pbeCipherEncrypt.init(Cipher.ENCRYPT_MODE, key, PBEParameterSpec(salt, 20))
        pbeCipherDecrypt.init(Cipher.DECRYPT_MODE, key, PBEParameterSpec(salt, 20))
    }

    inner class EncryptedStringPreference : OpenProperty<String>("")
    {
        /**
         * The preference name is encrypted to form the stored key, and the stored text is
         * decrypted. An absent entry gives the default "", which decrypt passes through.
         */
        override fun getValue(thisRef: SharedPreferences, property: KProperty<*>): String =
            decrypt(super.getValue(thisRef, encrypt(property.name)))

        override fun setValue(thisRef: SharedPreferences, property: KProperty<*>, value: String) =
            super.setValue(thisRef, encrypt(property.name), encrypt(value))
    }

    protected fun encrypt(value: String): String
    {
        // Each listed crypto exception is printed and then rethrown unchecked.
        try {
            val toEncrypt = value.toByteArray(UTF_8)
            // Cipher holds per-call state, so access to the shared instance is serialized.
            synchronized(pbeCipherEncrypt) {
                //	encode with base64 to get printable text
                return Base64.encode(pbeCipherEncrypt.doFinal(toEncrypt), Base64.NO_WRAP).toString(UTF_8)
            }
        }
        catch (avx: NoSuchAlgorithmException) {
            avx.printStackTrace()
            throw RuntimeException(avx)
        }
        catch (psx: InvalidKeySpecException) {
            psx.printStackTrace()
            throw RuntimeException(psx)
        }
        catch (bsx: IllegalBlockSizeException) {
            bsx.printStackTrace()
            throw RuntimeException(bsx)
        }
        catch (gsx: BadPaddingException) {
            gsx.printStackTrace()
            throw RuntimeException(gsx)
        }
        catch (bkx: InvalidAlgorithmParameterException) {
            bkx.printStackTrace()
            throw RuntimeException(bkx)
        }
        catch (skx: InvalidKeyException) {
            skx.printStackTrace()
            throw RuntimeException(skx)
        }
        catch (vex: UnsupportedEncodingException) {
            vex.printStackTrace()
            throw RuntimeException(vex)
        }
        catch (ipx: NoSuchPaddingException) {
            ipx.printStackTrace()
            throw RuntimeException(ipx)
        }
        catch (ibx: IllegalAccessException) {
            ibx.printStackTrace()
            throw java.lang.RuntimeException(ibx)
        }
    }

    protected fun decrypt(value: String): String
    {
        // This returns "" for a never-written preference instead of running it through Base64 and
        // the cipher.
        if (value.isEmpty()) return value
        try {
            // DEFAULT decoding also accepts the NO_WRAP output that encrypt produces.
            val encrypted = Base64.decode(value, Base64.DEFAULT)
            synchronized(pbeCipherDecrypt) {return pbeCipherDecrypt.doFinal(encrypted).toString(UTF_8)}
        }
        catch (e: Exception) {
            // Any failure, such as malformed Base64 or text encrypted under another key or salt,
            // surfaces as a RuntimeException.
            throw java.lang.RuntimeException(e)
        }
    }
}
