package app.bridge;

import android.app.Dialog;

import java.util.Map;

import results.MethodResult;

import runtime.ObjectRef;

import runtime.Checks;

import core.Unit;

import functions.Function2;

public final class ExchangeFailureHandler implements Function2 {
    public final ObjectRef state;
    public final MethodResult callback;
    public final Dialog dialog;

    public ExchangeFailureHandler(ObjectRef state, MethodResult callback, Dialog dialog) {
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
        Checks.checkNotNullParameter(reason, "reason");
        Checks.checkNotNullParameter(diagnostic, "diagnostic");
        if (state.done) return Unit.INSTANCE;
        state.done = true;
        String code = reason.equals("transport") ? "EXCHANGE_NETWORK" : "SESSION_REJECTED";
        callback.error(code, "小米网页登录凭据交换未完成", diagnostic);
        dialog.dismiss();
        return Unit.INSTANCE;
    }
}
