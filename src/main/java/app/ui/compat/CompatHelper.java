/*
 * Gathers static helpers for the UI layer: version-gated wrappers over TextView, EdgeEffect, key
 * dispatch and tracing; the choice between "zh" and "en" from the system locale and saved
 * preferences; and parsing of a status JSON into LinkTelemetry and an optional
 * TxVideoConfigSnapshot through the null-tolerant optInt, optString and optFloat readers. It also
 * writes into a flat 20-by-53 short grid, reads little-endian values, steps CRC checksums and
 * provides Kotlin coroutine and Result plumbing. Methods that can hit checked exceptions rethrow
 * the original throwable through sneakyThrow. As an abstract base it declares activity-result and
 * flag callbacks and gives no-op TwoPhaseCallback phases. isTraceEnabled caches a reflected method
 * and tag in static fields on first successful lookup.
 */
package app.ui.compat;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.os.Trace;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextDirectionHeuristic;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import kotlin.collections.EmptySet;
import kotlin.collections.MapsKt;

import com.selrovex.gcs.core.contract.LinkTelemetry;
import com.selrovex.gcs.core.contract.VideoCodecType;

import app.gcs.control.ParsedA1Status;
import app.gcs.control.TxVideoConfigSnapshot;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.CompletedExceptionally;
import kotlinx.coroutines.JobSupportKt;

import kotlinx.coroutines.internal.DispatchedContinuationKt;
import kotlinx.coroutines.internal.ScopeCoroutine;

import kotlin.jvm.functions.Function2;

import kotlin.Unit;

import androidx.activity.result.contract.ActivityResultContract;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.TypeIntrinsics;

import kotlin.text.StringsKt;

import androidx.core.text.PrecomputedTextCompat;

import androidx.core.view.KeyEventDispatcher;
import androidx.core.widget.TextViewCompat;

import viewcompat.TwoPhaseCallback;

import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONObject;

/**
 * Static compatibility helpers (views, text, emoji, coroutines, telemetry parsing)
 * together with abstract base callbacks.
 */
public abstract class CompatHelper implements TwoPhaseCallback {

    /** Edge-effect distance; 0 below API 31. */
    public static float getEdgeEffectDistance(android.widget.EdgeEffect e) {
        // EdgeEffect.getDistance exists only from API 31, so older platforms always report no
        // stretch.
        if (android.os.Build.VERSION.SDK_INT >= 31) return e.getDistance();
        return 0f;
    }

    /** Pulls the edge effect; below API 31 the pull is applied and the delta returned unchanged. */
    public static float pullEdgeEffect(android.widget.EdgeEffect e, float dx, float y) {
        // onPullDistance returns the distance actually consumed; the fallback below applies the
        // pull and reports the whole dx as consumed.
        if (android.os.Build.VERSION.SDK_INT >= 31) return e.onPullDistance(dx, y);
        e.onPull(dx, y);
        return dx;
    }

    /** Wraps the action mode callback on API 27 and below. */
    public static android.view.ActionMode.Callback wrapActionModeCallback(android.view.ActionMode.Callback callback, android.widget.TextView tv) {
        // No version check happens here; TextViewCompat decides whether wrapping is needed.
        return TextViewCompat.wrapCustomSelectionActionModeCallback(tv, callback);
    }

    /** Context whose configuration uses the given language ("zh", otherwise English). */
    public static Context createLocalizedContext(Context base, String langTag) {
        Intrinsics.checkNotNullParameter(base, "base");
        Intrinsics.checkNotNullParameter(langTag, "langTag");
        // The match is exact and case-sensitive, so "zh-CN" or "ZH" yield English; the expected
        // input is the "zh"/"en" output of getSavedLanguage or resolveLanguage.
        Locale loc = langTag.equals("zh") ? Locale.SIMPLIFIED_CHINESE : Locale.ENGLISH;
        // The configuration is copied so that setting the locale leaves the base context's
        // resources untouched.
        Configuration cfg = new Configuration(base.getResources().getConfiguration());
        cfg.setLocale(loc);
        Context ctx = base.createConfigurationContext(cfg);
        Intrinsics.checkNotNullExpressionValue(ctx, "createConfigurationContext(...)");
        return ctx;
    }

    /**
     * Builds the Intent that launches the activity for the given input.
     */
    public abstract Intent createIntent(Context context, Object input);

    /**
     * Turns the returned Intent and result code into the caller's output value.
     */
    public abstract Object onActivityResultFor(Intent intent, int resultCode);

    /**
     * Returning null means there is no immediate result, so every launch goes through
     * createIntent; subclasses override this to skip the launch.
     */
    public ActivityResultContract.SynchronousResult getSynchronousResult(Context context, Object input) {
        Intrinsics.checkNotNullParameter(context, "context");
        return null;
    }

    /**
     * Both TwoPhaseCallback phases are no-ops, so subclasses override only the phase they need.
     */
    @Override
    public void onBegin() {}

    public abstract void setEnabledFlag(boolean enabled);

    @Override
    public void onEnd() {}

    public abstract void setVisibleFlag(boolean visible);

    public abstract void onReset();

    public abstract void onLoadFailed(Throwable throwable);

    public abstract InputFilter[] filterInputs(InputFilter[] filters);

    public abstract void refresh();

    /** Float value of the key, or 0 when it is missing, null or not finite. */
    public static float optFloat(JSONObject obj, String key) {
        // Missing keys and JSON null go straight to 0; org.json coerces numeric strings, so "36.5"
        // reads as 36.5 while "abc" gives NaN.
        if (!obj.has(key) || obj.isNull(key)) return 0f;
        double d = obj.optDouble(key, Double.NaN);
        // NaN and infinities collapse to 0, so the temperature fields of LinkTelemetry always hold
        // finite values; for example the string "NaN" yields 0.
        return (Double.isNaN(d) || Double.isInfinite(d)) ? 0f : (float) d;
    }

    public static Method onMenuKeyEventMethod;
    public static boolean menuKeyMethodResolved;
    public static Field dialogOnKeyListenerField;
    public static boolean dialogKeyFieldResolved;
    /**
     * traceTagApp and isTagEnabledMethod stay 0 and null until isTraceEnabled completes its first
     * reflective lookup, and are reused afterwards.
     */
    public static long traceTagApp;
    public static Method isTagEnabledMethod;

    /** Key dispatch before API 28, also giving the action bar menu key and a dialog's key listener a chance. */
    public static boolean dispatchKeyEventCompat(KeyEventDispatcher.Component component, View view, Window.Callback callback, KeyEvent keyEvent) {
        // The whole dispatch, including the older-platform handling, is done by
        // KeyEventDispatcher.
        return KeyEventDispatcher.dispatchKeyEvent(component, view, callback, keyEvent);
    }

    /** "zh" for Chinese language tags, otherwise "en". */
    public static String resolveLanguage(String lang) {
        // Surrounding whitespace is removed before matching, so " ZH_tw " is handled like "zh_TW".
        String v = StringsKt.trim(lang).toString();
        // The prefix checks ignore case: "zh-Hant" and "ZH_tw" give "zh", while "zhx", "" or "fr"
        // give "en".
        if (v != null && !v.equalsIgnoreCase("zh") && !StringsKt.startsWith(v, "zh-", true) && !StringsKt.startsWith(v, "zh_", true)) {
            return "en";
        }
        return "zh";
    }

    /** Language of the first system locale, or "" when it has none. */
    public static String getSystemLanguage() {
        Locale loc;
        // Each missing level (system resources, configuration, locale list) falls back to
        // Locale.getDefault().
        Resources sys = Resources.getSystem();
        if (sys != null) {
            Configuration cfg = sys.getConfiguration();
            if (cfg != null) {
                LocaleList locales = cfg.getLocales();
                if (locales != null) {
                    // An empty locale list also uses the default locale.
                    loc = locales.isEmpty() ? null : locales.get(0);
                    if (loc == null) loc = Locale.getDefault();
                } else {
                    loc = Locale.getDefault();
                }
            } else loc = Locale.getDefault();
        } else loc = Locale.getDefault();
        String lang = loc.getLanguage();
        // A null language becomes "", which resolveLanguage maps to "en".
        return lang != null ? lang : "";
    }

    /**
     * The manually chosen language if it was saved for the current system language,
     * otherwise the system language resolved to "zh" or "en".
     */
    public static String getSavedLanguage(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Both keys read here must be written by whichever code stores a manual language choice in
        // this preferences file.
        SharedPreferences prefs = context.getSharedPreferences("argus_ui_prefs", Context.MODE_PRIVATE);
        String sys = getSystemLanguage();
        String manual = prefs.getString("manual_lang", null);
        String manualSys = prefs.getString("manual_lang_sys", null);
        String defaultLang = resolveLanguage(sys);
        // A manual choice counts only while the system still resolves to the language recorded
        // with it; e.g. manual "zh" stored with manual_lang_sys "zh", then the system switches to
        // French: the default is "en", the snapshot mismatches and "en" is returned. Any other
        // stored value, or none, also yields the default.
        if ((Intrinsics.areEqual(manual, "zh") || Intrinsics.areEqual(manual, "en")) && Intrinsics.areEqual(manualSys, defaultLang)) {
            return manual;
        }
        return defaultLang;
    }

    /** Parses a status JSON into link telemetry and, when a TX config is present, its video settings. */
    public static ParsedA1Status parseStatus(String json, String gsHost) {
        // The whole parse sits in one try so that a JSONException from malformed input reaches the
        // caller unchanged through sneakyThrow.
        try {
            Intrinsics.checkNotNullParameter(gsHost, "gsHost");
            JSONObject status = new JSONObject(json);
            // optJSONObject gives null when a section is absent or not an object; the readers then
            // return their fallbacks for every field of that section.
            JSONObject rfStats = status.optJSONObject("rf_stats");
            JSONObject rxConfig = status.optJSONObject("rx_config");
            JSONObject txConfig = status.optJSONObject("tx_config");
            // Without a tx_config section the codec defaults to "h265".
            String codec = optString(txConfig, "video_codec", "h265");
            String codecLower = codec.toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(codecLower, "toLowerCase(...)");
            // Any codec string containing "264" or "avc" maps to H264, everything else to H265;
            // e.g. "H.264" becomes "h.264" and maps to H264, "hevc" maps to H265.
            VideoCodecType codecType = !StringsKt.contains(codecLower, "264", false) && !StringsKt.contains(codecLower, "avc", false)
                    ? VideoCodecType.H265 : VideoCodecType.H264;
            // Arguments are positional and many share a type (int or String), so their order must
            // match the LinkTelemetry constructor exactly; a swap still compiles. fec_rec and
            // pkt_lost are read as longs with their own presence checks, since optInt would not
            // fit them.
            LinkTelemetry telemetry = new LinkTelemetry(gsHost, true, optString(status, "role", "rx"),
                    optString(status, "rx_fw_version", ""), optString(status, "tx_fw_version", ""),
                    status.optBoolean("tx_online", false), optInt(rfStats, "ant0_rssi", -100), optInt(rfStats, "ant0_snr", 0),
                    rfStats != null ? rfStats.optBoolean("ant0_valid", false) : false, optInt(rfStats, "ant1_rssi", -100),
                    optInt(rfStats, "ant1_snr", 0), rfStats != null ? rfStats.optBoolean("ant1_valid", false) : false,
                    optInt(rfStats, "snr_margin_db", 0), optInt(rfStats, "rx_kbps", 0), optInt(status, "tx_kbps", 0),
                    optInt(status, "tx_fps", 0),
                    rfStats != null && rfStats.has("fec_rec") && !rfStats.isNull("fec_rec")
                    ? rfStats.optLong("fec_rec", 0L) : 0L,
                    rfStats != null && rfStats.has("pkt_lost") && !rfStats.isNull("pkt_lost")
                    ? rfStats.optLong("pkt_lost", 0L) : 0L, optInt(rxConfig, "channel", 165),
                    optString(rxConfig, "bandwidth", "10MHz"), optInt(status, "tx_power_actual_mbm", 2000),
                    optFloat(status, "tx_soc_temp"), optFloat(status, "tx_rf_temp"), optFloat(status, "rx_soc_temp"),
                    optFloat(status, "rx_rf_temp"),
                    status.optBoolean("thermal_throttled", false), optInt(status, "pending_rollback_sec", 0),
                    status.optBoolean("pairing", false), optInt(status, "pairing_sec_left", 0),
                    optString(txConfig, "rec_mode", "off"), optString(rxConfig, "rec_mode", "off"),
                    optString(txConfig, "osd_mode", "off"),
                    optInt(txConfig, "osd_link", 0), optString(txConfig, "video_source", "sc200ai"), codecType,
                    optInt(rxConfig, "gs_video_port", 5600), optInt(rxConfig, "gs_video_port2", 5604),
                    optInt(rxConfig, "uart1_tcp_port", 14550), optInt(rxConfig, "uart2_tcp_port", 14560),
                    optString(rxConfig, "gs_video_dst", "auto"));
            // The snapshot exists only when tx_config is present; it receives the codec string as
            // written, not the lowercased form used for codecType.
            TxVideoConfigSnapshot txVideoConfig = txConfig != null
                    ? new TxVideoConfigSnapshot(optString(txConfig, "video_source", "sc200ai"), codec,
                    optInt(txConfig, "video_width", 1920), optInt(txConfig, "video_height", 1080),
                    optInt(txConfig, "video_fps", 60), optInt(txConfig, "video_bitrate_kbps", 8000),
                    optInt(txConfig, "video_gop", 30), optInt(txConfig, "video_slice_bytes", 0),
                    optString(txConfig, "osd_mode", "off"), optInt(txConfig, "osd_link", 0),
                    optString(txConfig, "ipc_rtsp_url", ""), optInt(txConfig, "alink_enable", 1),
                    optInt(txConfig, "alink_min_kbps", 2000), optInt(txConfig, "alink_max_kbps", 12000),
                    optString(txConfig, "rec_mode", "off"), optInt(txConfig, "rec_bitrate_kbps", 12000)) : null;
            return new ParsedA1Status(telemetry, txVideoConfig);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /** Adds the element to the context, or returns the element alone for the empty context. */
    public static CoroutineContext plusElement(CoroutineContext.Element element, CoroutineContext context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Adding to the empty context simply yields the element; otherwise the default plus
        // applies, where an element with the same key is replaced.
        return context != EmptyCoroutineContext.INSTANCE ? CoroutineContext.DefaultImpls.plus(context, element) : element;
    }

    /** Writes a cell of the 20 x 53 character grid, ignoring positions outside it. */
    public static void setGridCell(short[] cells, int row, int column, int value) {
        // Out-of-range positions are dropped silently; row 1, column 2 maps to index 1*53+2 = 55.
        if (row >= 0 && row < 20 && column >= 0 && column < 53) {
            // Only the low 16 bits are kept, e.g. 0x10041 is stored as 0x0041.
            cells[row * 53 + column] = (short) (0xffff & value);
        }
    }

    /** Writes upper-cased text into a row of the 20 x 53 grid; spaces become empty cells. */
    public static void writeGridText(short[] cells, int row, int column, String text) {
        // A row outside 0..19 discards the whole text.
        if (row >= 0 && row < 20) {
            int length = text.length();
            for (int index = 0; index < length; index++) {
                int cellColumn = column + index;
                // Negative columns are skipped, so text starting left of the grid keeps its
                // visible tail: column -2 with "ABCD" writes C at 0 and D at 1.
                if (cellColumn >= 0) {
                    // Writing stops at the first column past the right edge, cutting off the rest.
                    if (cellColumn >= 53) {
                        return;
                    }
                    int character = text.charAt(index);
                    // Only ASCII a-z are upper-cased by subtracting 32, e.g. 'q' (113) becomes 'Q'
                    // (81); other characters are stored as their char code.
                    if (97 <= character && character < 123) {
                        character -= 32;
                    }
                    // Spaces are stored as 0, the same empty value that canMoveCell accepts
                    // alongside 32.
                    cells[53 * row + cellColumn] = character == 32 ? (short) 0 : (short) character;
                }
            }
        }
    }

    /** Unsigned little-endian 16-bit value. */
    public static int readLeShort(int offset, byte[] bytes) {
        // offset+1 must lie inside the array; bytes {0x34, 0x12} give 0x1234 = 4660.
        int low = bytes[offset] & 0xff;
        return (bytes[offset + 1] & 0xff) << 8 | low;
    }

    /** Little-endian 32-bit value. */
    public static int readLeInt(int offset, byte[] bytes) {
        // The top byte lands in the sign bit, so the result is signed: {0, 0, 0, 0x80} gives
        // Integer.MIN_VALUE.
        int low = bytes[offset] & 0xff | (bytes[offset + 1] & 0xff) << 8 | (bytes[offset + 2] & 0xff) << 16;
        return (bytes[offset + 3] & 0xff) << 24 | low;
    }

    /** Int value of the key, or the fallback when the object or value is missing or null. */
    public static int optInt(JSONObject object, String key, int fallback) {
        // org.json coerces the value: 12.9 gives 12, "7" gives 7, and a non-numeric string gives
        // the fallback.
        if (object != null && object.has(key) && !object.isNull(key)) {
            return object.optInt(key, fallback);
        }
        return fallback;
    }

    /** String value of the key, or the fallback when the object or value is missing or null. */
    public static String optString(JSONObject object, String key, String fallback) {
        if (object != null && object.has(key) && !object.isNull(key)) {
            // Non-string values come back in string form, e.g. the number 5 as "5".
            String value = object.optString(key, fallback);
            Intrinsics.checkNotNullExpressionValue(value, "optString(...)");
            return value;
        }
        return fallback;
    }

    /**
     * Negative heights are rejected before any change is made.
     */
    public static void setFirstBaselineToTopHeight(TextView view, int height) {
        if (height < 0) {
            throw new IllegalArgumentException();
        }
        // From API 28 the platform setter is used and the padding is left alone.
        if (Build.VERSION.SDK_INT >= 28) {
            view.setFirstBaselineToTopHeight(height);
            return;
        }
        Paint.FontMetricsInt fontMetricsInt = view.getPaint().getFontMetricsInt();
        int top;
        // With font padding the font's top is the reference, otherwise its ascent; both are
        // negative, measured upward from the baseline.
        if (view.getIncludeFontPadding()) {
            top = fontMetricsInt.top;
        } else {
            top = fontMetricsInt.ascent;
        }
        // Padding only changes when the requested height exceeds the font's own extent and then
        // replaces the old top padding: with top -20 and height 30 the top padding becomes 10,
        // while height 15 leaves it as it was.
        if (height > Math.abs(top)) {
            view.setPadding(view.getPaddingLeft(), height + top, view.getPaddingRight(), view.getPaddingBottom());
        }
    }

    /**
     * No platform setter is used on any version; the bottom padding always carries the adjustment.
     */
    public static void setLastBaselineToBottomHeight(TextView view, int height) {
        if (height < 0) {
            throw new IllegalArgumentException();
        }
        Paint.FontMetricsInt fontMetricsInt = view.getPaint().getFontMetricsInt();
        int bottom;
        if (view.getIncludeFontPadding()) {
            bottom = fontMetricsInt.bottom;
        } else {
            bottom = fontMetricsInt.descent;
        }
        // bottom is positive below the baseline; with bottom 8 and height 20 the bottom padding
        // becomes 12.
        if (height > Math.abs(bottom)) {
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), height - bottom);
        }
    }

    public static void setLineHeight(TextView view, int lineHeight) {
        if (lineHeight < 0) {
            throw new IllegalArgumentException();
        }
        // getFontMetricsInt(null) returns the font's recommended line spacing, the natural line
        // height.
        int fontHeight = view.getPaint().getFontMetricsInt(null);
        // Only the difference is added as extra spacing with multiplier 1; font height 40 and
        // request 48 add 8 pixels, and a smaller request gives negative extra spacing.
        if (lineHeight != fontHeight) {
            view.setLineSpacing(lineHeight - fontHeight, 1.0F);
        }
    }

    /**
     * The set type depends on the count: EmptySet for none, an immutable singleton for one,
     * otherwise a LinkedHashSet that keeps first-seen order and drops duplicates, sized by
     * mapCapacity so adding all elements never rehashes. Callers must not rely on being able to
     * modify it.
     */
    public static Set setOf(Object... elements) {
        int length = elements.length;
        Set result = EmptySet.INSTANCE;
        if (length > 0) {
            int count = elements.length;
            if (count != 0) {
                int index = 0;
                if (count != 1) {
                    result = new LinkedHashSet<>(MapsKt.mapCapacity(elements.length));
                    int size = elements.length;
                    for (; index < size; index++) {
                        result.add(elements[index]);
                    }
                } else {
                    result = Collections.singleton(elements[0]);
                    Intrinsics.checkNotNullExpressionValue(result, "singleton(...)");
                }
            }
        }
        return result;
    }

    public static void setInitialSurroundingText(EditorInfo info, CharSequence text, int selectionHead, int selectionEnd) {
        // Extras are created only when absent, so existing entries are kept.
        if (info.extras == null) {
            info.extras = new Bundle();
        }
        // The text is copied into a new SpannableStringBuilder; null text is stored as null under
        // the same key.
        SpannableStringBuilder builder = text != null ? new SpannableStringBuilder(text) : null;
        info.extras.putCharSequence("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SURROUNDING_TEXT", builder);
        info.extras.putInt("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SELECTION_HEAD", selectionHead);
        info.extras.putInt("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SELECTION_END", selectionEnd);
    }

    /** Starts the block cancellably; a failure while starting is reported to the completion and rethrown. */
    public static void startCoroutineCancellable(Function2 block, Continuation receiver, Continuation completion) {
        try {
            // The coroutine is created without interception, wrapped with the context's
            // dispatcher, then resumed with Unit along the cancellable path, which does not run
            // the block when the job is already cancelled.
            DispatchedContinuationKt.resumeCancellableWith(IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted(block, receiver, completion)), Unit.INSTANCE, null);
            return;
        } catch (Throwable e) {
            // The completion receives the failure as a Result before the exception also propagates
            // to the caller.
            completion.resumeWith(createFailure(e));
            throw e;
        }
    }

    /** Runs the block in place and returns its result, or the suspension marker if it did not complete. */
    public static final Object startUndispatchedOrReturn(ScopeCoroutine scope, ScopeCoroutine receiver, Function2 block) {
        try {
            Object result;
            try {
                TypeIntrinsics.beforeCheckcastToFunctionOfArity(block, 2);
                // The block runs right here on the calling thread, with the scope coroutine as its
                // continuation.
                result = block.invoke(receiver, scope);
            } catch (Throwable e) {
                // A thrown exception becomes a CompletedExceptionally result, so it passes through
                // job completion like any other result.
                result = new CompletedExceptionally(e, false);
            }
            Object outcome = CoroutineSingletons.COROUTINE_SUSPENDED;
            // A suspended block returns the marker; the scope completes later when the block
            // resumes.
            if (result != outcome) {
                // makeCompletingOnce starts completing the job; COMPLETING_WAITING_CHILDREN means
                // children are still running, and the marker is returned as if suspended.
                Object state = scope.makeCompletingOnce$kotlinx_coroutines_core(result);
                if (state != JobSupportKt.COMPLETING_WAITING_CHILDREN) {
                    if (state instanceof CompletedExceptionally) {
                        // A failed final state rethrows its cause, which may differ from the
                        // block's own exception when a child failed.
                        throw ((CompletedExceptionally) state).cause;
                    }
                    // unboxState unwraps internally boxed states into the plain result value.
                    outcome = JobSupportKt.unboxState(state);
                }
            }
            return outcome;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Any value that is not a failed Result passes without effect.
     */
    public static final void throwOnFailure(Object result) {
        try {
            // A failed Result throws its stored exception unchanged through sneakyThrow.
            kotlin.ResultKt.throwOnFailure(result);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /** Adds a suppressed exception, by reflection on old platform versions. */
    public static void addSuppressed(Throwable throwable, Throwable exception) {
        try {
            Intrinsics.checkNotNullParameter(throwable, "<this>");
            Intrinsics.checkNotNullParameter(exception, "exception");
            // Self-suppression is skipped, since Throwable.addSuppressed throws
            // IllegalArgumentException when given itself.
            if (throwable != exception) {
                // Reflection is used only when the version is below 19.
                if (Build.VERSION.SDK_INT < 19) {
                    // getMethod throws NoSuchMethodException where the method is absent; that
                    // exception reaches the caller through sneakyThrow.
                    Method addSuppressedMethod = Throwable.class.getMethod("addSuppressed", Throwable.class);
                    if (addSuppressedMethod != null) {
                        addSuppressedMethod.invoke(throwable, exception);
                    }
                } else {
                    throwable.addSuppressed(exception);
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static void checkNotNull(Object value, String message) {
        if (value == null) {
            throw new NullPointerException(message);
        }
    }

    /** One CRC-8 step with polynomial 0xD5. */
    public static int crc8DvbS2Update(int crc, int data) {
        // The bits are processed most significant first; from crc 0 with data 0x01 the value
        // shifts up to 0x80 and the last step gives 0xD5. Feed each result back as crc for the
        // next byte.
        int value = (crc ^ data) & 0xff;
        for (int bit = 0; bit < 8; bit++) {
            value = ((value & 0x80) != 0 ? value << 1 ^ 0xd5 : value << 1) & 0xff;
        }
        return value;
    }

    /** One CRC-16 step (reflected CCITT form). */
    public static int crc16Update(int crc, int data) {
        // Only the low byte of data counts; from crc 0xFFFF with data 0 the value is 0xFF, mixed
        // is 0x0F, and the result is 0x0F87.
        int value = (data ^ crc & 0xff) & 0xff;
        int mixed = (value ^ value << 4 & 0xff) & 0xff;
        return (crc >>> 8 ^ mixed << 8 ^ mixed << 3 ^ mixed >>> 4) & 0xffff;
    }

    /**
     * The returned object is a Kotlin Result failure wrapping the exception, to be passed to
     * resumeWith or checked with throwOnFailure.
     */
    public static final Object createFailure(Throwable exception) {
        Intrinsics.checkNotNullParameter(exception, "exception");
        return kotlin.ResultKt.createFailure(exception);
    }

    public static Object toFailure(Throwable exception) {
        return createFailure(exception);
    }

    /**
     * NaN and both infinities map to 0, e.g. 3.5 stays 3.5.
     */
    public static float finiteOrZero(float value) {
        return Float.isInfinite(value) || Float.isNaN(value) ? 0.0F : value;
    }

    /** The element if its key matches, else null. */
    public static CoroutineContext.Element getElement(CoroutineContext.Element element, CoroutineContext.Key key) {
        Intrinsics.checkNotNullParameter(key, "key");
        // A single element acts as a one-entry context, so only its own key finds it.
        return !Intrinsics.areEqual(element.getKey(), key) ? null : element;
    }

    /** Platform emoji consistency set; empty if unavailable or not made of int arrays. */
    public static Set getEmojiConsistencySet() {
        try {
            // The class is looked up by name, so platforms without it throw and end in the catch
            // below with an empty set.
            Object result = Class.forName("android.text.EmojiConsistency").getMethod("getEmojiConsistencySet", null)
                    .invoke(null, null);
            if (result == null) {
                return Collections.emptySet();
            }
            Set set = (Set) result;
            Iterator iterator = set.iterator();
            // Every element is checked; the first one that is not an int[] makes the whole result
            // empty, while a set made only of int[] entries, or an empty one, is returned as is.
            do {
                if (!iterator.hasNext()) {
                    return set;
                }
            } while (iterator.next() instanceof int[]);
            set = Collections.emptySet();
            return set;
        } catch (Throwable e) {
            return Collections.emptySet();
        }
    }

    public static PrecomputedTextCompat.Params getTextMetricsParams(TextView view) {
        int sdk = Build.VERSION.SDK_INT;
        // From API 28 the platform parameters are wrapped directly.
        if (sdk >= 28) {
            return new PrecomputedTextCompat.Params(view.getTextMetricsParams());
        }
        // The paint is copied so later changes to the view's paint do not affect the parameters.
        TextPaint paint = new TextPaint(view.getPaint());
        int breakStrategy = view.getBreakStrategy();
        int hyphenationFrequency = view.getHyphenationFrequency();
        TextDirectionHeuristic heuristic;
        // Password fields always measure left to right, whatever the layout direction.
        if (view.getTransformationMethod() instanceof PasswordTransformationMethod) {
            heuristic = TextDirectionHeuristics.LTR;
        } else {
            int rtl = 1;
            if (sdk >= 28 && (view.getInputType() & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_PHONE) {
                byte directionality = Character.getDirectionality(
                        android.icu.text.DecimalFormatSymbols.getInstance(view.getTextLocale()).getDigitStrings()[0].codePointAt(0));
                heuristic = directionality != Character.DIRECTIONALITY_RIGHT_TO_LEFT
                        && directionality != Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC ? TextDirectionHeuristics.LTR
                        : TextDirectionHeuristics.RTL;
            } else {
                // rtl is consulted only in the default branch, where the text direction is
                // inherited or unrecognised.
                if (view.getLayoutDirection() != View.LAYOUT_DIRECTION_RTL) {
                    rtl = 0;
                }
                switch (view.getTextDirection()) {
                    case View.TEXT_DIRECTION_ANY_RTL:
                        heuristic = TextDirectionHeuristics.ANYRTL_LTR;
                        break;
                    case View.TEXT_DIRECTION_LTR:
                        heuristic = TextDirectionHeuristics.LTR;
                        break;
                    case View.TEXT_DIRECTION_RTL:
                        heuristic = TextDirectionHeuristics.RTL;
                        break;
                    case View.TEXT_DIRECTION_LOCALE:
                        heuristic = TextDirectionHeuristics.LOCALE;
                        break;
                    case View.TEXT_DIRECTION_FIRST_STRONG_LTR:
                        heuristic = TextDirectionHeuristics.FIRSTSTRONG_LTR;
                        break;
                    case View.TEXT_DIRECTION_FIRST_STRONG_RTL:
                        heuristic = TextDirectionHeuristics.FIRSTSTRONG_RTL;
                        break;
                    default:
                        // With no explicit text direction the layout direction chooses the
                        // fallback: an RTL layout gives FIRSTSTRONG_RTL.
                        heuristic = rtl != 0 ? TextDirectionHeuristics.FIRSTSTRONG_RTL
                                : TextDirectionHeuristics.FIRSTSTRONG_LTR;
                        break;
                }
            }
        }
        return new PrecomputedTextCompat.Params.Builder(paint).setTextDirection(heuristic).setBreakStrategy(breakStrategy).setHyphenationFrequency(hyphenationFrequency).build();
    }

    /** Whether app tracing is on; falls back to reflection on Trace.isTagEnabled. */
    public static boolean isTraceEnabled() {
        try {
            // While no reflective method is cached, Trace.isEnabled is tried first; platforms
            // lacking it throw NoSuchMethodError, which is caught and leads to the reflective
            // path.
            if (isTagEnabledMethod == null) {
                return Trace.isEnabled();
            }
        } catch (NoSuchMethodError | NoClassDefFoundError ignored) {}
        boolean enabled;
        try {
            if (isTagEnabledMethod == null) {
                // The tag constant and method are looked up once and cached, so later calls skip
                // the direct attempt and go straight to reflection.
                traceTagApp = Trace.class.getField("TRACE_TAG_APP").getLong(null);
                Class[] parameterTypes = {long.class};
                isTagEnabledMethod = Trace.class.getMethod("isTagEnabled", parameterTypes);
            }
            enabled = (Boolean) isTagEnabledMethod.invoke(null, traceTagApp);
        } catch (Exception e) {
            // Exceptions thrown by isTagEnabled itself propagate: RuntimeExceptions unchanged,
            // others wrapped in RuntimeException.
            if (e instanceof InvocationTargetException) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                throw new RuntimeException(cause);
            }
            // Lookup failures are logged and reported as disabled; nothing is cached, so the next
            // call repeats the lookup.
            Log.v("Trace", "Unable to call isTagEnabled via reflection", e);
            enabled = false;
        }
        return enabled;
    }

    /** True if every cell stepping from position towards target is empty or a space. */
    public static boolean canMoveCell(short[] cells, int base, int position, int target, int size) {
        // The walk excludes the starting position and includes the target; with base 53 (row 1),
        // position 2 and target 5 it checks indexes 56, 57 and 58.
        int step = target > position ? 1 : -1;
        do {
            position += step;
            int cellIndex = base + position;
            // Bounds are checked against the caller's size, not the array length.
            if (cellIndex < 0 || cellIndex >= size) {
                return false;
            }
            int cell = cells[cellIndex] & 0xffff;
            // Both 0 and 32 count as empty, matching the 0 that writeGridText stores for spaces.
            if (cell != 0 && cell != 32) {
                return false;
            }
        } while (position != target);
        return true;
    }

    public static List listOf(Object element) {
        // The list is immutable and holds exactly the one element, null included.
        List list = Collections.singletonList(element);
        Intrinsics.checkNotNullExpressionValue(list, "singletonList(...)");
        return list;
    }

    /** The empty context if the element's key matches, else the element. */
    public static CoroutineContext minusKey(CoroutineContext.Element element, CoroutineContext.Key key) {
        Intrinsics.checkNotNullParameter(key, "key");
        // Removing the element's own key leaves the empty context; any other key leaves the
        // element in place.
        return Intrinsics.areEqual(element.getKey(), key) ? EmptyCoroutineContext.INSTANCE : element;
    }

    /** Rethrows any throwable without wrapping it. */
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        // The cast to E is erased at run time, so a checked throwable leaves without being
        // declared; the RuntimeException return type lets callers write throw sneakyThrow(t) so
        // the compiler sees the path end.
        throw (E) thrown;
    }
}
