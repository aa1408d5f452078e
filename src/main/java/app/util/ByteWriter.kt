/*
 * Groups static helpers under an abstract byte-writing base class. They cover protobuf encoding
 * and checking of watch-face install handshakes, lenient JSON field readers, version and file-path
 * parsing, text padding and layout params keyed to the SDK level, RecyclerView scrollbar math, and
 * low-level coroutine start and interception routines. The install packet builder and the two
 * result parsers are tied together by the same confirm code. No helper reads or writes shared
 * state. The file-level suppression lets the coroutine helpers reach kotlinx internals such as
 * makeCompletingOnce and COMPLETING_WAITING_CHILDREN.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_PARAMETER_TYPE", "EXPOSED_FUNCTION_RETURN_TYPE")

package app.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.icu.text.DecimalFormatSymbols
import android.os.Build
import android.text.InputType
import android.text.TextDirectionHeuristic
import android.text.TextDirectionHeuristics
import android.text.TextPaint
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.view.ActionMode
import android.view.View
import android.widget.EdgeEffect
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.text.PrecomputedTextCompat
import androidx.core.widget.EdgeEffectCompat
import androidx.datastore.core.DataMigration
import androidx.datastore.core.InitializerApi
import androidx.datastore.preferences.protobuf.ByteString
import androidx.datastore.preferences.protobuf.InvalidProtocolBufferException
import androidx.recyclerview.widget.OrientationHelper
import androidx.recyclerview.widget.RecyclerView

import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.internal.DispatchedContinuation
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.unboxState

import app.bridge.ProtoMessage

import compat.OreoCallback

import coroutines.BlockContinuation
import coroutines.InterceptableContinuation
import coroutines.RestrictedBlockContinuation

import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.Serializable
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.regex.Matcher
import java.util.regex.Pattern

import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.BaseContinuationImpl
import kotlin.io.FilePathComponents
import kotlin.jvm.internal.ClassBasedDeclarationContainer
import kotlin.jvm.internal.ClassReference
import kotlin.reflect.KClass

import org.json.JSONObject

import window.Version

/**
 * Subclasses supply the byte-level operations. None of the companion helpers calls these abstract
 * members, so the helpers work without an instance.
 */
@Suppress("unused")
abstract class ByteWriter {

    /**
     * Decodes length bytes starting at offset into a String. It is declared to throw
     * InvalidProtocolBufferException, so implementations may reject malformed input that way.
     */
    @Throws(InvalidProtocolBufferException::class)
    abstract fun readString(bytes: ByteArray, offset: Int, length: Int): String

    abstract fun encodeUtf8(input: String, dest: ByteArray, start: Int, max: Int): Int

    @Throws(IOException::class)
    abstract fun writeRaw(array: ByteArray, offset: Int, length: Int)

    /**
     * Returns a ByteWriter, so calls can be chained.
     */
    abstract fun beginMessage(msg: String, enabled: (Any?) -> Any?): ByteWriter

    abstract val result: Any?

    companion object {

        // Starts at zero, and nothing in this class assigns it.
        @JvmField
        var traceTag: Long = 0

        // These three reflective method handles start as null, and nothing in this class assigns
        // or invokes them.
        @JvmField
        var traceEnabledMethod: Method? = null

        @JvmField
        var traceBeginMethod: Method? = null

        @JvmField
        var traceEndMethod: Method? = null

        // Accepts only major.minor.patch with an optional -suffix, and all three numeric groups
        // are required. So "1.2" returns null, "1.2.3-beta" gives Version(1, 2, 3, "beta"), and
        // "1.2.3" gives an empty description.
        @JvmStatic
        fun parseVersion(version: String?): Version? {
            if (version.isNullOrEmpty() || version.isBlank()) return null
            val pattern = Pattern.compile("(\\d+)(?:\\.(\\d+))(?:\\.(\\d+))(?:-(.+))?")
            val matcher: Matcher = pattern.matcher(version)
            // matches() demands that the whole string fit the pattern. The null checks on groups 1
            // to 3 guard the non-null assertions below.
            if (!matcher.matches() || matcher.group(1) == null || matcher.group(2) == null || matcher.group(3) == null) return null
            val major: Int = matcher.group(1)!!.toInt()
            val minor: Int = matcher.group(2)!!.toInt()
            val patch: Int = matcher.group(3)!!.toInt()
            val description: String = if (matcher.group(4) != null) matcher.group(4)!! else ""
            return Version(major, minor, patch, description)
        }

        // Builds the install-prepare request as one length-delimited protobuf field. That field
        // wraps the confirm code as field 1 plus the CRC and the package id as varints. The two
        // layouts differ in the outer field number (2 or 6) and in which of fields 2 and 3 carries
        // the CRC versus the id.
        @JvmStatic
        @Throws(IOException::class)
        fun buildWatchFaceInstallPacket(useLeCrcPrepare: Boolean, confirmCode: String?, packageIdentify: Int, packageCrc: Long): ByteArray {
            // Rejects an empty confirm code, an id below 1 or a negative CRC before any encoding.
            // This also lets both branches use confirmCode as non-null through a smart cast.
            if (confirmCode.isNullOrEmpty() || packageIdentify < 1 || packageCrc < 0) {
                throw IOException("安装准备参数无效")
            }
            return if (!useLeCrcPrepare) {
                ProtoMessage.encodeLengthDelimited(2,
                    ProtoMessage.concat(
                        ProtoMessage.encodeLengthDelimited(1, confirmCode.toByteArray(StandardCharsets.UTF_8)),
                        ProtoMessage.encodeVarintField(packageCrc, 2),
                        ProtoMessage.encodeVarintField(packageIdentify.toLong(), 3)
                    )
                )
            } else {
                // The LE-CRC layout also refuses a zero CRC, which the other layout accepts.
                if (packageCrc == 0L) throw IOException("表盘容器版本无效，已停止安装")
                ProtoMessage.encodeLengthDelimited(6,
                    ProtoMessage.concat(
                        ProtoMessage.encodeLengthDelimited(1, confirmCode.toByteArray(StandardCharsets.UTF_8)),
                        ProtoMessage.encodeVarintField(packageIdentify.toLong(), 2),
                        ProtoMessage.encodeVarintField(packageCrc, 3)
                    )
                )
            }
        }

        // Field 9, when present, takes priority. Its nested message must echo confirmCode in field
        // 1 and carry field 2, whose long is returned. Otherwise field 5 must exist and its long
        // is returned. Any missing or mismatched field throws IOException rather than yielding a
        // default.
        @JvmStatic
        @Throws(IOException::class)
        fun parseInstallResult(response: ProtoMessage, confirmCode: String): Long {
            if (response.hasField(9)) {
                val nested: ProtoMessage = response.getMessage(9)
                if (!nested.hasField(1) || confirmCode != nested.getString(1) || !nested.hasField(2)) {
                    throw IOException("手环未返回匹配的表盘准备结果")
                }
                return nested.getLong(2)
            }
            if (!response.hasField(5)) throw IOException("手环未确认表盘安装准备状态")
            return response.getLong(5)
        }

        // Scans the repeated messages under field 1 for entries whose field 1 string equals
        // confirmCode. It returns null when field 1 is absent, when nothing matches, or when the
        // single match lacks field 5. A second match throws IOException even if the first had no
        // field 5.
        @JvmStatic
        @Throws(IOException::class)
        fun findMatchingRecordValue(mapValue: ProtoMessage, confirmCode: String): Long? {
            if (!mapValue.hasField(1)) return null
            val it = mapValue.getMessage(1).getMessageList().iterator()
            var result: Long? = null
            var found = false
            while (it.hasNext()) {
                val item = it.next() as ProtoMessage
                if (confirmCode != item.getString(1)) continue
                if (found) throw IOException("手环返回了重复的表盘记录")
                if (item.hasField(5)) result = item.getLong(5)
                found = true
            }
            return result
        }

        // A null prefix, or one longer than data, yields false. An empty prefix yields true.
        // Example: data [1, 2, 3] with prefix [1, 2] gives true.
        @JvmStatic
        fun startsWithBytes(data: ByteArray, prefix: ByteArray?): Boolean {
            if (prefix == null || data.size < prefix.size) return false
            return prefix.indices.all { data[it] == prefix[it] }
        }

        // Any name ending in .zip matches, whatever precedes it. Otherwise the lowercased name
        // must be the main or device log base name, optionally followed by a numeric rotation
        // suffix with or without bak, such as .log.3 or .log.bak.12.
        @JvmStatic
        fun isXiaomiFitLogFile(name: String): Boolean {
            val lowerName = name.lowercase(Locale.ROOT)
            if (lowerName.endsWith(".zip")) return true
            return lowerName.matches(Regex("xiaomifit\\.(main|device)\\.log(?:\\.(?:bak\\.)?[0-9]+)?"))
        }

        // Clears from fromIndex inclusive to toIndex exclusive. An empty or reversed range does
        // nothing, and an index outside arr throws ArrayIndexOutOfBoundsException.
        @JvmStatic
        fun fillNulls(arr: Array<Any?>, fromIndex: Int, toIndex: Int) {
            for (i in fromIndex until toIndex) {
                arr[i] = null
            }
        }

        // A missing key, JSON null or a non-string value all give an empty string, so callers
        // cannot tell absent from empty.
        @JvmStatic
        fun optStringField(json: JSONObject, fieldName: String): String {
            val value = json.opt(fieldName)
            return if (value is String) value else ""
        }

        // Accepts userId as a string or a number, and numbers are converted with toString, so
        // 12345 gives "12345". Anything else gives an empty string.
        @JvmStatic
        fun optUserId(json: JSONObject): String {
            val value = json.opt("userId")
            return when (value) {
                is String -> value
                is Number -> value.toString()
                else -> ""
            }
        }

        // Reads code from an Int, from a Long within Int range, or from a numeric string. Anything
        // else yields -1, including a double such as 200.0, an out-of-range Long or an unparsable
        // string. Callers cannot tell that -1 from a real code of -1.
        @JvmStatic
        fun optResultCode(json: JSONObject): Int {
            val value = json.opt("code")
            if (value is Int) return value
            if (value is Long && value in Int.MIN_VALUE..Int.MAX_VALUE) return value.toInt()
            if (value is String) {
                try {
                    return value.toInt()
                } catch (_: NumberFormatException) {
                }
            }
            return -1
        }

        // The root length is chosen case by case. A leading double separator is a network-style
        // root that runs through the second name after it, so "//server/share/x" gives root
        // "//server/share/" and parts [x]. A separator preceded by a colon ends a drive root, and
        // a separator-free path ending in a colon is all root. A single leading separator is a
        // one-character root, and anything else has no root, so "a/b" gives root "" and parts [a,
        // b].
        @JvmStatic
        fun splitPathParts(file: File): FilePathComponents {
            val path = file.path
            val separator = File.separatorChar
            val rootLength = run {
                val idx = path.indexOf(separator, 0)
                if (idx == 0) {
                    if (path.length > 1 && path[1] == separator) {
                        val nextSep = path.indexOf(separator, 2)
                        if (nextSep >= 0) {
                            val afterNextSep = path.indexOf(separator, nextSep + 1)
                            if (afterNextSep >= 0) afterNextSep + 1 else path.length
                        } else 1
                    } else 1
                } else if (idx > 0 && path[idx - 1] == ':') {
                    idx + 1
                } else if (idx == -1 && path.isNotEmpty() && charMatches(path[path.lastIndex], ':', false)) {
                    path.length
                } else 0
            }
            val rootString = path.substring(0, rootLength)
            val pathString = path.substring(rootLength)
            // An empty remainder gives no parts. A trailing separator, as in "/a/", leaves an
            // empty last segment because split keeps it.
            val components: List<File> = if (pathString.isEmpty()) emptyList() else pathString.split(separator.toString()).map { File(it) }
            return FilePathComponents(File(rootString), components)
        }

        // Keeps at most the first 127 chars. Shorter text is returned as the same instance.
        @JvmStatic
        fun truncateToMaxLength(text: String): String {
            if (text.length <= 127) return text
            return text.substring(0, 127)
        }

        // A lone element answers for its own key and for nothing else.
        @JvmStatic
        fun getElementByKey(pElement: CoroutineContext.Element, key: CoroutineContext.Key<*>): CoroutineContext.Element? {
            return if (pElement.key == key) pElement else null
        }

        // Removing the element's own key leaves an empty context. Any other key leaves the element
        // as it is.
        @JvmStatic
        fun minusKey(pElement: CoroutineContext.Element, key: CoroutineContext.Key<*>): CoroutineContext {
            return if (pElement.key == key) EmptyCoroutineContext else pElement
        }

        // Renders bytes as a C-style escaped string: named escapes for the listed control
        // characters, backslash and quotes, and printable ASCII from 0x20 to 0x7E as is. Every
        // other byte becomes a backslash plus three octal digits taken from its low eight bits, so
        // byte -1 gives \377 and 0x01 gives \001.
        @JvmStatic
        fun escapeBytes(input: ByteString): String {
            // The capacity is only a starting size; escapes grow the builder past it.
            val builder = StringBuilder(input.size())
            for (i in 0 until input.size()) {
                val b = input.byteAt(i)
                when (b.toInt()) {
                    0x07 -> builder.append("\\a")
                    0x08 -> builder.append("\\b")
                    0x0C -> builder.append("\\f")
                    0x0A -> builder.append("\\n")
                    0x0D -> builder.append("\\r")
                    0x09 -> builder.append("\\t")
                    0x0B -> builder.append("\\v")
                    0x5C -> builder.append("\\\\")
                    0x27 -> builder.append("\\\'")
                    0x22 -> builder.append("\\\"")
                    else -> {
                        // The comparison is on the signed Byte, so values 0x80 and above are
                        // negative and go to the octal branch.
                        if (b >= 0x20 && b <= 0x7E) {
                            builder.append(b.toInt().toChar())
                        } else {
                            builder.append('\\')
                            builder.append(('0' + (b.toInt().ushr(6) and 0x3)).toChar())
                            builder.append(('0' + (b.toInt().ushr(3) and 0x7)).toChar())
                            builder.append(('0' + (b.toInt() and 0x7)).toChar())
                        }
                    }
                }
            }
            return builder.toString()
        }

        // Identical chars match at once. With ignoreCase they also match when their uppercase
        // forms agree, or when lowercasing those uppercase forms agrees.
        @JvmStatic
        fun charMatches(a: Char, b: Char, ignoreCase: Boolean): Boolean {
            if (a == b) return true
            if (!ignoreCase) return false
            val upperA = Character.toUpperCase(a)
            val upperB = Character.toUpperCase(b)
            return upperA == upperB || Character.toLowerCase(upperA) == Character.toLowerCase(upperB)
        }

        // True unless the byte is a UTF-8 continuation byte.
        @JvmStatic
        fun isUtf8Start(byteValue: Byte): Boolean {
            // As signed bytes, 0x80 to 0xBF are -128 to -65, so only those values fail. ASCII and
            // lead bytes pass.
            return byteValue > -65
        }

        // A LongArray comes back as the same instance, and an IntArray is widened into a new array
        // element by element. Null or any other type gives null.
        @JvmStatic
        fun toLongArray(value: Serializable?): LongArray? {
            return when (value) {
                is LongArray -> value
                is IntArray -> LongArray(value.size) { idx -> value[idx].toLong() }
                else -> null
            }
        }

        // Maps a primitive Java class to its wrapper, so int becomes Integer and void becomes
        // Void. Non-primitive classes are returned unchanged. The cast requires a class-backed
        // KClass and throws ClassCastException otherwise.
        @JvmStatic
        fun toBoxedClass(c: KClass<*>): Class<*> {
            val jClass = (c as ClassBasedDeclarationContainer).jClass
            if (jClass.isPrimitive) {
                val name = jClass.name
                when (name) {
                    "byte" -> return Byte::class.javaObjectType
                    "short" -> return Short::class.javaObjectType
                    "int" -> return Int::class.javaObjectType
                    "long" -> return Long::class.javaObjectType
                    "float" -> return Float::class.javaObjectType
                    "double" -> return Double::class.javaObjectType
                    "char" -> return Char::class.javaObjectType
                    "boolean" -> return Boolean::class.javaObjectType
                    "void" -> return Void::class.java
                }
            }
            return jClass
        }

        // For suffix "count" and value 5 this gives "count value: 5".
        @JvmStatic
        fun formatValueMessage(value: Any, suffix: String): String {
            return "$suffix value: $value"
        }

        // Below API 31 zero is returned without touching effect. From 31 on, a null effect throws.
        @JvmStatic
        fun getEdgeDistance(effect: EdgeEffect?): Float {
            if (Build.VERSION.SDK_INT >= 31) return EdgeEffectCompat.getDistance(effect!!)
            return 0.0f
        }

        // From API 31 on, the compat call returns the amount it actually consumed. On older levels
        // the pull is applied in full and deltaDistance is reported as consumed. A null effect
        // throws on either path.
        @JvmStatic
        fun onPullDistance(effect: EdgeEffect?, deltaDistance: Float, displacement: Float): Float {
            if (Build.VERSION.SDK_INT >= 31) return EdgeEffectCompat.onPullDistance(effect!!, deltaDistance, displacement)
            effect!!.onPull(deltaDistance, displacement)
            return deltaDistance
        }

        // Reads a boolean flag from the application metadata. It is false when the key or the
        // whole metadata bundle is absent.
        @JvmStatic
        fun isContentSizingEnabled(context: Context): Boolean {
            val context2 = context.applicationContext
            var metadata: android.os.Bundle?
            try {
                // A missing package or absent metadata yields false.
                metadata = context2.packageManager.getApplicationInfo(context2.packageName, android.content.pm.PackageManager.GET_META_DATA).metaData
            } catch (e: android.content.pm.PackageManager.NameNotFoundException) {
                Log.e("ContentSizingFlag", "Could not get metadata", e)
                metadata = null
            }
            if (metadata == null) return false
            val boolValue = metadata.getBoolean("io.flutter.embedding.android.EnableContentSizing", false)
            return boolValue
        }

        // Sets the distance from the view top to the first baseline to padding. From API 28 on,
        // the platform setter does it. Earlier, the font top (or ascent when font padding is off)
        // is negative, so padding + top is the top padding needed; top -20 with padding 30 gives
        // 10. A padding no larger than the font's own extent leaves the view untouched.
        @JvmStatic
        fun setTopPaddingWithFont(view: TextView, padding: Int) {
            if (padding < 0) throw IllegalArgumentException()
            if (Build.VERSION.SDK_INT >= 28) {
                view.firstBaselineToTopHeight = padding
                return
            }
            val fontMetrics = view.paint.fontMetricsInt
            val top = if (view.includeFontPadding) fontMetrics.top else fontMetrics.ascent
            if (padding > Math.abs(top)) {
                view.setPadding(view.paddingLeft, padding + top, view.paddingRight, view.paddingBottom)
            }
        }

        // Applies the same scheme to the last baseline on every API level. Bottom or descent is
        // positive, so padding - bottom becomes the bottom padding; bottom 8 with padding 20 gives
        // 12.
        @JvmStatic
        fun setBottomPaddingWithFont(view: TextView, padding: Int) {
            if (padding < 0) throw IllegalArgumentException()
            val fontMetrics = view.paint.fontMetricsInt
            val bottom = if (view.includeFontPadding) fontMetrics.bottom else fontMetrics.descent
            if (padding > Math.abs(bottom)) {
                view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, padding - bottom)
            }
        }

        // From API 28 on, the view's own text metrics params are reused. Earlier, a copy of the
        // paint, the view's break strategy and its hyphenation frequency are combined with a
        // direction heuristic. Password fields always get LTR. Otherwise the view's textDirection
        // setting picks the heuristic, starting from first-strong LTR.
        @JvmStatic
        fun createTextLayoutBuilder(textView: AppCompatTextView): PrecomputedTextCompat.Params {
            val sdkInt = Build.VERSION.SDK_INT
            if (sdkInt >= 28) {
                return PrecomputedTextCompat.Params(textView.textMetricsParams)
            }
            // Copying the paint keeps later changes to the view's paint out of these params.
            val paint = TextPaint(textView.paint)
            var heuristic: TextDirectionHeuristic = TextDirectionHeuristics.FIRSTSTRONG_LTR
            val breakStrategy = textView.breakStrategy
            val hyphenationFrequency = textView.hyphenationFrequency
            if (textView.transformationMethod is PasswordTransformationMethod) {
                heuristic = TextDirectionHeuristics.LTR
            } else if (sdkInt >= 28 && (textView.inputType and InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_PHONE) {
                // Phone input follows the direction of the locale's digits.
                val directionality = Character.getDirectionality(
                    DecimalFormatSymbols.getInstance(textView.textLocale).digitStrings[0].codePointAt(0)
                )
                heuristic = if (directionality != Character.DIRECTIONALITY_RIGHT_TO_LEFT && directionality != Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC) TextDirectionHeuristics.LTR
                else TextDirectionHeuristics.RTL
            } else {
                val isRtl = textView.layoutDirection == View.LAYOUT_DIRECTION_RTL
                // First-strong LTR keeps the default. Any value not listed falls back to the layout
                // direction.
                when (textView.textDirection) {
                    View.TEXT_DIRECTION_ANY_RTL -> heuristic = TextDirectionHeuristics.ANYRTL_LTR
                    View.TEXT_DIRECTION_LTR -> heuristic = TextDirectionHeuristics.LTR
                    View.TEXT_DIRECTION_RTL -> heuristic = TextDirectionHeuristics.RTL
                    View.TEXT_DIRECTION_LOCALE -> heuristic = TextDirectionHeuristics.LOCALE
                    View.TEXT_DIRECTION_FIRST_STRONG_LTR -> {}
                    View.TEXT_DIRECTION_FIRST_STRONG_RTL -> heuristic = TextDirectionHeuristics.FIRSTSTRONG_RTL
                    else -> if (isRtl) heuristic = TextDirectionHeuristics.FIRSTSTRONG_RTL
                }
            }
            return PrecomputedTextCompat.Params.Builder(paint).setTextDirection(heuristic).setBreakStrategy(breakStrategy).setHyphenationFrequency(hyphenationFrequency).build()
        }

        // On API 27 and below, a non-null callback is wrapped together with the view. The type
        // check stops an already wrapped callback from being wrapped again. A null callback, and
        // any callback on newer levels, passes through unchanged.
        @JvmStatic
        fun wrapActionModeCallback(callback: ActionMode.Callback?, textView: TextView): ActionMode.Callback? {
            return if (Build.VERSION.SDK_INT <= 27 && callback !is OreoCallback && callback != null) {
                OreoCallback(callback, textView)
            } else callback
        }

        // Runs block and returns its result, logging label when block reports failure. A missing
        // class or method is logged and turned into false. Any other exception propagates.
        @JvmStatic
        fun guardReflection(label: String?, block: () -> Boolean): Boolean {
            return try {
                val success = block()
                if (!success && label != null) {
                    Log.e("ReflectionGuard", label)
                }
                success
            } catch (e: ClassNotFoundException) {
                Log.e("ReflectionGuard", "ClassNotFound: ${label ?: ""}")
                false
            } catch (e: NoSuchMethodException) {
                Log.e("ReflectionGuard", "NoSuchMethod: ${label ?: ""}")
                false
            }
        }

        // An InvocationTargetException is unwrapped and rethrown: a RuntimeException cause as is,
        // and any other cause wrapped in a RuntimeException. Every other exception is only logged
        // at verbose level, and the call returns normally.
        @JvmStatic
        fun logReflectionError(methodName: String, e: Exception) {
            if (e is InvocationTargetException) {
                val cause = e.cause
                if (cause is RuntimeException) throw cause
                throw RuntimeException(cause)
            }
            Log.v("Trace", "Unable to call $methodName via reflection", e)
        }

        // Wraps continuation as the continuation handed to block. An empty context gets a
        // RestrictedBlockContinuation, and any other context gets a BlockContinuation carrying
        // that context. block receives completion first and the wrapper second, and its result,
        // possibly COROUTINE_SUSPENDED, is returned unchanged.
        @JvmStatic
        fun startCoroutineWithContext(block: (Any?, Any?) -> Any?, completion: Any?, continuation: Continuation<Any?>): Any? {
            val context = continuation.context
            val actualCompletion: BaseContinuationImpl
            if (context === EmptyCoroutineContext) {
                actualCompletion = RestrictedBlockContinuation(continuation)
                if (continuation.context !== EmptyCoroutineContext) {
                    throw IllegalArgumentException("Coroutines with restricted suspension must have EmptyCoroutineContext")
                }
            } else {
                actualCompletion = BlockContinuation(continuation, context)
            }
            return block(completion, actualCompletion)
        }

        // Runs block on the calling thread with coroutine as its continuation, then completes
        // coroutine from the result. A thrown Throwable is captured as CompletedExceptionally so
        // it takes the same completion path. Suspension, or completion still waiting for children,
        // returns COROUTINE_SUSPENDED. A failed final state rethrows its cause, and otherwise the
        // unboxed final value is returned.
        @JvmStatic
        fun startUndispatched(coroutine: ScopeCoroutine<*>, completion: ScopeCoroutine<*>, block: (Any?, Any?) -> Any?): Any? {
            val result: Any? = try {
                block(completion, coroutine)
            } catch (t: Throwable) {
                CompletedExceptionally(t, false)
            }
            val coroutineSuspended = COROUTINE_SUSPENDED
            if (result === coroutineSuspended) return coroutineSuspended
            val awaitResult = coroutine.makeCompletingOnce(result)
            if (awaitResult === COMPLETING_WAITING_CHILDREN) return coroutineSuspended
            return if (awaitResult is CompletedExceptionally) {
                throw awaitResult.cause
            } else {
                awaitResult.unboxState()
            }
        }

        // Applies migrations in list order inside one updateData call, and each sees the previous
        // one's output. Only migrations whose shouldMigrate returned true register a cleanUp.
        // Cleanups run afterwards in the same order, and if updateData throws, none of them runs.
        @JvmStatic
        suspend fun <T> forEachSuspending(
            iterable: List<DataMigration<T>>,
            pAction: InitializerApi<T>
        ) {
            val cleanUps = ArrayList<suspend () -> Unit>()
            pAction.updateData { startingData ->
                iterable.fold(startingData) { data, migration ->
                    if (migration.shouldMigrate(data)) {
                        cleanUps.add { migration.cleanUp() }
                        migration.migrate(data)
                    } else {
                        data
                    }
                }
            }
            // Every cleanup runs even after earlier ones fail. The first failure is thrown, with
            // later ones attached as suppressed.
            var throwable: Throwable? = null
            for (cleanUp in cleanUps) {
                try {
                    cleanUp()
                } catch (t: Throwable) {
                    val first = throwable
                    if (first == null) {
                        throwable = t
                    } else {
                        first.addSuppressed(t)
                    }
                }
            }
            if (throwable != null) throw throwable
        }

        // Non-interceptable continuations are returned as is. Otherwise the intercepted form is
        // built once and cached on the continuation, so later calls return the cached value. With
        // an interceptor in the context it is wrapped in a DispatchedContinuation; without one,
        // the continuation itself is cached. The interceptor must be a CoroutineDispatcher, or the
        // cast throws.
        @JvmStatic
        fun interceptContinuation(pContinuation: Continuation<Any?>): Continuation<Any?> {
            val existing = pContinuation as? InterceptableContinuation ?: return pContinuation
            val cached = existing.intercepted
            if (cached != null) return cached
            val dispatcher = existing.context[ContinuationInterceptor]
            val intercepted: Continuation<Any?> =
                if (dispatcher != null) DispatchedContinuation(dispatcher as CoroutineDispatcher, existing) else existing
            existing.intercepted = intercepted
            return intercepted
        }

        // Uses exact class equality, so a method whose return type is a subclass of the referenced
        // class does not match.
        @JvmStatic
        fun returnsType(method: Method, kClass: ClassReference): Boolean {
            return method.returnType == kClass.jClass
        }

        // Only mirror orientations create a new bitmap: 2 and 7 flip horizontally and 4 and 5 flip
        // vertically, each about the center. Orientations 1, 3, 6 and 8 return the input
        // unchanged. Unknown values are logged and also return the input.
        @JvmStatic
        fun rotateBitmapByExif(bitmap: Bitmap?, orientation: Int): Bitmap? {
            if (bitmap == null) return bitmap
            val matrix = Matrix()
            when (orientation) {
                1, 3, 6, 8 -> return bitmap
                2, 7 -> matrix.setScale(-1f, 1f, (bitmap.width / 2f), (bitmap.height / 2f))
                4, 5 -> matrix.setScale(1f, -1f, (bitmap.width / 2f), (bitmap.height / 2f))
                else -> {
                    Log.e("ImageUtils", "Unknown EXIF orientation: $orientation")
                    return bitmap
                }
            }
            val result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            // When a new bitmap was created the input is recycled, so a caller must not use the
            // bitmap it passed in after a flip.
            return if (result !== bitmap) { bitmap.recycle(); result } else result
        }

        // Without a pending throwable, a failure from close propagates. With one, the close
        // failure is attached to it as suppressed, so the original stays primary.
        @JvmStatic
        fun closeWithSuppressed(closeable: Closeable?, throwable: Throwable?) {
            if (closeable == null) return
            if (throwable == null) {
                closeable.close()
                return
            }
            try {
                closeable.close()
            } catch (t: Throwable) {
                throwable.addSuppressed(t)
            }
        }

        // Returns 0 when nothing is laid out or either boundary child is missing. Without smooth
        // scrolling the extent is the number of items spanned, so positions 4 and 9 give 6. With
        // it, the extent is the pixel span from the start child's decorated start to the end
        // child's decorated end, capped at the helper's total space.
        @JvmStatic
        fun computeScrollExtent(state: RecyclerView.State, orientationHelper: OrientationHelper, startChild: View?, endChild: View?, layoutManager: RecyclerView.LayoutManager, smoothScrollbarEnabled: Boolean): Int {
            if (layoutManager.childCount == 0 || state.itemCount == 0 || startChild == null || endChild == null) return 0
            if (!smoothScrollbarEnabled) {
                return Math.abs(layoutManager.getPosition(startChild) - layoutManager.getPosition(endChild)) + 1
            }
            val diff = orientationHelper.getDecoratedEnd(endChild) - orientationHelper.getDecoratedStart(startChild)
            val availableSpace = orientationHelper.totalSpace
            return Math.min(availableSpace, diff)
        }

        // With smooth scrolling, the pixel span of the boundary children is scaled up to all
        // items. For example, 600 px over 6 items with 60 items in total gives 6000. Without it,
        // the range is the item count, in the same units as the item-count extent.
        @JvmStatic
        fun computeScrollRange(state: RecyclerView.State, orientationHelper: OrientationHelper, startChild: View?, endChild: View?, layoutManager: RecyclerView.LayoutManager, smoothScrollbarEnabled: Boolean): Int {
            if (layoutManager.childCount == 0 || state.itemCount == 0 || startChild == null || endChild == null) return 0
            if (smoothScrollbarEnabled) {
                val laidOutArea = orientationHelper.getDecoratedEnd(endChild) - orientationHelper.getDecoratedStart(startChild)
                val laidOutRange = Math.abs(layoutManager.getPosition(startChild) - layoutManager.getPosition(endChild)) + 1
                return (laidOutArea.toFloat() / laidOutRange * state.itemCount).toInt()
            }
            return state.itemCount
        }
    }
}
