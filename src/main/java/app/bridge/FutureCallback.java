package app.bridge;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;

import app.result.MethodResult;

/**
 * Adapts a result sink to a CompletableFuture of bytes. Every outcome completes the future, and
 * failures are always IOException.
 */
public final class FutureCallback implements MethodResult {
    public final CompletableFuture<byte[]> future;

    public FutureCallback(CompletableFuture<byte[]> future) { this.future = future; }

    /** 错误统一转换为 IOException。 */
    @Override public void error(String code, String message, Object details) { future.completeExceptionally(new IOException("安装分片读取或安全校验失败")); }
    @Override public void notImplemented() { future.completeExceptionally(new IOException("安装分片服务未就绪")); }
    /**
     * Any value that is not a byte array, null included, fails the future.
     */
    @Override public void success(Object value) { if (value instanceof byte[]) future.complete((byte[]) value); else future.completeExceptionally(new IOException("安装分片内容无效")); }
}
