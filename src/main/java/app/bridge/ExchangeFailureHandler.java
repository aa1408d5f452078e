package app.bridge;

import android.app.Dialog;

import java.util.Map;

import app.result.MethodResult;

import kotlin.jvm.internal.Ref;

import kotlin.jvm.internal.Intrinsics;

import kotlin.Unit;

import kotlin.jvm.functions.Function2;

public final class ExchangeFailureHandler implements Function2 {
    public final Ref.BooleanRef state;
    public final MethodResult callback;
    public final Dialog dialog;

    public ExchangeFailureHandler(Ref.BooleanRef state, MethodResult callback, Dialog dialog) {
        this.state = state;
        this.callback = callback;
        this.dialog = dialog;
    }

    /**
     * The diagnostic map is passed on as error details. Only reason "transport" maps to
     * EXCHANGE_NETWORK; every other reason is reported as a rejected session. Nothing happens if
     * the flow already finished.
     */
    @Override public Object invoke(Object a, Object b) {
        String reason = (String) a;
        Map<String, Object> diagnostic = (Map<String, Object>) b;
        Intrinsics.checkNotNullParameter(reason, "reason");
        Intrinsics.checkNotNullParameter(diagnostic, "diagnostic");
        if (state.element) return Unit.INSTANCE;
        state.element = true;
        String code = reason.equals("transport") ? "EXCHANGE_NETWORK" : "SESSION_REJECTED";
        callback.error(code, "小米网页登录凭据交换未完成", diagnostic);
        dialog.dismiss();
        return Unit.INSTANCE;
    }
}
