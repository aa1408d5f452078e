package app.bridge;

import app.result.MethodResult;

public final class FailureNotifier implements Runnable {
    public final MethodResult callback;
    public final int resultCode;

    public FailureNotifier(MethodResult callback, int resultCode) {
        this.resultCode = resultCode;
        this.callback = callback;
    }

    /**
     * resultCode 0 maps to the device check error and 1 to secure storage. Any other value maps to
     * the integrity or session error.
     */
    @Override public void run() {
        if (resultCode == 0) {
            callback.error("REFERRAL_DEVICE", "手机验证未完成，请重试；仍失败请联系支持", null);
            return;
        }
        if (resultCode == 1) {
            callback.error("SECURE_STORAGE",
                "无法读取或保存本机加密凭据", null);
            return;
        }
        callback.error("store_integrity", "安全校验失败或安装会话过期，已停止安装", null);
    }
}
