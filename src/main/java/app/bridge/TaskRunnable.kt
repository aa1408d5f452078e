/*
 * Packs three untyped values and an integer tag into one Runnable; run casts the values to the
 * types that tag expects and does that tag's job. Several tags do keystore, credential, stream or
 * pooled work, then post the outcome to a Handler through ProgressNotifier, ResultRunnable,
 * FailureNotifier or another TaskRunnable. Tags 4, 5 and 6 form a chain: tag 4 reads an image and
 * posts tag 5 with the bytes or tag 6 with the exception. Tags 2 and 8 report a timeout only if
 * nothing else has settled the result first. Callers must pass the types each tag casts to, or run
 * throws ClassCastException.
 */
package app.bridge

import android.app.Dialog
import android.net.Uri
import android.os.Handler
import android.provider.Settings
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import app.method.MethodCall
import app.pool.PooledChannelHandler
import app.result.MethodResult
import app.result.ProgressNotifier
import java.io.ByteArrayOutputStream
import java.io.Serializable
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.regex.Pattern
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/** Runs one of several small tasks, selected by [tag], on the three captured values. */
class TaskRunnable(
    @JvmField val first: Any?,
    @JvmField val second: Any?,
    @JvmField val third: Any?,
    @JvmField val tag: Int
) : Runnable {
    @Suppress("UNCHECKED_CAST")
    override fun run() {
        // Any tag outside 0 to 8 falls through to the pooled-handler branch at the end.
        when (tag) {
            0 -> (first as MethodCallDispatcher).onDeviceResult(null, second as String, third as Map<String, Any?>)
            1 -> {
                val channel = first as ReferralChannel
                val handler = channel.mainHandler
                val call = second as MethodCall
                val result = third as MethodResult
                try {
                    val keyStore = KeyStore.getInstance("AndroidKeyStore")
                    keyStore.load(null)
                    val alias = channel.keyAlias
                    // The P-256 signing key is generated only when the alias is absent, so later
                    // calls reuse it and "identity" keeps reporting the same public key.
                    if (!keyStore.containsAlias(alias)) {
                        val keyPairGenerator = KeyPairGenerator.getInstance("EC", "AndroidKeyStore")
                        keyPairGenerator.initialize(
                            KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
                                .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                                .setDigests("SHA-256")
                                .build()
                        )
                        keyPairGenerator.generateKeyPair()
                    }
                    // The ID is lowercased so that the hex pattern below also accepts upper-case
                    // digits.
                    val androidId = Settings.Secure.getString(channel.appContext.contentResolver, "android_id")
                        ?.lowercase(Locale.ROOT) ?: ""
                    // Any failed require throws IllegalArgumentException, which the catch below
                    // reports as FailureNotifier code 0.
                    require(Pattern.compile("[0-9a-f]{8,16}").matcher(androidId).matches())
                    // The ID must not be all zeros nor the fixed value below
                    require(androidId.any { it != '0' } && androidId != "9774d56d682e549c")
                    // The phone hash is the hex SHA-256 of a fixed context prefix, a NUL byte and
                    // the ID, so the response carries the hash rather than the raw ID.
                    val phoneHash = ReferralChannel.sha256Hex("MewBox/referral-phone/v1\u0000$androidId".toByteArray())
                    val publicKey = keyStore.getCertificate(alias).publicKey.encoded
                    // Every method other than "identity" is treated as a request to sign a
                    // message.
                    val response: Any = if (call.method != "identity") {
                        val message = call.argument<String>("message") ?: ""
                        require(message.length in 1..2048)
                        val json = JSONObject(message)
                        // Signing goes ahead only if the message names this device's phone hash
                        // and the hash of this key's encoded public key, with a 32-hex-digit nonce
                        // and an action of enroll or redeem; a missing field makes getString
                        // throw, which fails the call.
                        require(
                            json.getString("context") == "MewBox/referral/v1" &&
                                json.getString("phone") == phoneHash &&
                                json.getString("key") == ReferralChannel.sha256Hex(publicKey) &&
                                Pattern.compile("[0-9a-f]{32}").matcher(json.getString("nonce")).matches() &&
                                listOf("enroll", "redeem").contains(json.getString("action"))
                        )
                        val signature = Signature.getInstance("SHA256withECDSA")
                        signature.initSign(keyStore.getKey(alias, null) as PrivateKey)
                        // The original message string is signed rather than a re-serialised JSON,
                        // so a verifier must check exactly the bytes that were sent.
                        signature.update(message.toByteArray())
                        Base64.encodeToString(signature.sign(), Base64.NO_WRAP)
                    } else {
                        mapOf(
                            "phoneHash" to phoneHash,
                            "publicKey" to Base64.encodeToString(publicKey, Base64.NO_WRAP)
                        )
                    }
                    handler.post(ProgressNotifier(6, result, response as Serializable))
                } catch (e: Exception) {
                    handler.post(FailureNotifier(result, 0))
                }
            }
            // The timeout is reported only while the shared flag is false, and setting it first
            // ensures this branch fails the result at most once before closing the dialog.
            2 -> {
                val timedOut = first as Ref.BooleanRef
                val result = second as MethodResult
                val dialog = third as Dialog
                if (!timedOut.element) {
                    timedOut.element = true
                    result.error("TIMEOUT", "小米验证超时，请重新登录", null)
                    dialog.dismiss()
                }
            }
            // "read" answers with the stored credentials; any other method saves a string argument
            // and answers with null.
            3 -> {
                val call = first as MethodCall
                val store = second as CredentialStore
                val handler = store.handler
                val result = third as MethodResult
                try {
                    val credentials: String?
                    if (call.method == "read") {
                        credentials = store.loadCredentials()
                    } else {
                        val data = call.arguments as? String
                            ?: throw IllegalStateException("Expected credential data")
                        // The limit is counted in UTF-8 bytes, not characters: 4194304 bytes, or 4
                        // MiB.
                        require(data.toByteArray().size <= 4194304)
                        store.saveCredentials(data)
                        credentials = null
                    }
                    handler.post(ProgressNotifier(7, result, credentials))
                } catch (e: Exception) {
                    handler.post(FailureNotifier(result, 1))
                }
            }
            4 -> {
                val uri = first as Uri
                val picker = second as AvatarPicker
                val image = third as MethodResult
                try {
                    // Only content URIs are read; any other scheme fails here and goes to tag 6.
                    require(uri.scheme == "content")
                    val bytes = picker.activity.contentResolver.openInputStream(uri)?.use { source ->
                        val data = ByteArrayOutputStream()
                        val buffer = ByteArray(32768)
                        while (true) {
                            val read = source.read(buffer)
                            if (read < 0) {
                                break
                            }
                            // The size is checked before each write, so reading stops as soon as
                            // the total would pass 20 MiB; for example, 20971000 bytes already
                            // held plus a 32768-byte read is rejected.
                            if (data.size() + read > 20971520) {
                                throw IllegalArgumentException("图片不能超过 20 MB")
                            }
                            data.write(buffer, 0, read)
                        }
                        data.toByteArray()
                    } ?: throw IllegalArgumentException("无法读取所选图片")
                    picker.handler.post(TaskRunnable(picker, image, bytes, 5))
                } catch (e: Exception) {
                    picker.handler.post(TaskRunnable(picker, image, e, 6))
                }
            }
            5 -> {
                val picker = first as AvatarPicker
                val image = second as MethodResult
                val bytes = third as ByteArray
                // Tags 5 and 6 do nothing while picker.pending is true; otherwise they clear
                // pendingCallback before answering.
                if (!picker.pending) {
                    picker.pendingCallback = null
                    image.success(bytes)
                }
            }
            6 -> {
                val picker = first as AvatarPicker
                val image = second as MethodResult
                val error = third as Exception
                if (!picker.pending) {
                    picker.pendingCallback = null
                    // The message of an IllegalArgumentException is passed to the user, with a
                    // fallback when it is null; any other exception gets a fixed generic message.
                    val message = if (error is IllegalArgumentException) {
                        error.message ?: "图片格式不可用"
                    } else {
                        "无法读取图片，请保存到本机后重试"
                    }
                    image.error("IMAGE", message, null)
                }
            }
            7 -> {
                val task = first as () -> Any?
                val handler = (second as LocalFilesPlugin).mainHandler
                val result = third as MethodResult
                try {
                    // Any exception from the supplied function is posted as ProgressNotifier 8
                    // instead of a value.
                    val value = task()
                    handler.post(ResultRunnable(result, value, 0))
                } catch (e: Exception) {
                    handler.post(ProgressNotifier(8, result, e))
                }
            }
            8 -> {
                val importer = first as LogImporter
                val sink = second as MethodResult
                val done = third as AtomicBoolean
                // The identity check on the pending result means a timer left over from an earlier
                // import cannot fail a newer one; a cancelled import is left alone.
                if (!importer.cancelled && importer.pendingResult === sink) {
                    done.set(true)
                    importer.pendingResult = null
                    try {
                        // The stream is closed after the pending result has been cleared, so a
                        // read that this close interrupts cannot answer the same sink again.
                        importer.activeStream?.close()
                    } catch (e: Exception) {
                        // closing is best effort
                    }
                    sink.error("TIMEOUT", "日志读取超时，请选择较小的本地日志", null)
                }
            }
            else -> {
                val pooledChannelHandler = first as PooledChannelHandler
                val handler = pooledChannelHandler.handler as Handler
                val call = second as MethodCall?
                val result = third as MethodResult
                try {
                    // Once closed, the pooled handler fails each call at once, and any failure
                    // below closes it, so later calls also end with FailureNotifier code 2.
                    check(!pooledChannelHandler.closed)
                    val value = pooledChannelHandler.compute(call!!)
                    handler.post(ResultRunnable(result, value, 1))
                } catch (e: Exception) {
                    pooledChannelHandler.close()
                    handler.post(FailureNotifier(result, 2))
                }
            }
        }
    }
}
