package tasks;

import app.bridge.LimitExceededException;
import app.bridge.LogException;
import app.bridge.LogImporter;
import app.bridge.LogScanner;
import app.bridge.LogSource;
import app.result.MethodResult;
import kotlin.jvm.functions.Function1;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Kind 2, the only kind: the log import worker. It runs on the importer's executor, finds the log
 * with work, reads it with LogScanner and answers result once on the main thread.
 */
public final class WorkerTask implements Runnable {
    public final Function1 work;
    public final AtomicBoolean cancelled;
    public final LogImporter importer;
    public final MethodResult result;
    public final int kind;

    public WorkerTask(Function1 work, AtomicBoolean cancelled, LogImporter importer, MethodResult result, int kind) {
        this.work = work;
        this.cancelled = cancelled;
        this.importer = importer;
        this.result = result;
        this.kind = kind;
    }

    @Override
    public final void run() {
        Object value = null;
        String code = null;
        String message = null;
        try {
            LogSource source = (LogSource) this.work.invoke(this.cancelled);
            InputStream input = source.uri != null
                    ? this.importer.activity.getContentResolver().openInputStream(source.uri)
                    : new FileInputStream(source.file);
            if (input == null) {
                throw new FileNotFoundException(String.valueOf(source.uri));
            }
            // The timeout closes activeStream, which ends a read that is blocked.
            this.importer.activeStream = input;
            try {
                value = new LogScanner(this.importer, this.cancelled).scan(source.name, input);
            } finally {
                this.importer.activeStream = null;
                input.close();
            }
        } catch (Exception error) {
            // LogException leaves LogLoader and LogScanner undeclared.
            if (error instanceof LogException) {
                code = ((LogException) error).getCode2;
                message = error.getMessage();
            } else {
                code = "READ";
                message = error instanceof LimitExceededException ? error.getMessage()
                        : "\u65e0\u6cd5\u8bfb\u53d6\u65e5\u5fd7\uff0c\u8bf7\u91cd\u65b0\u5bfc\u51fa\u540e\u91cd\u8bd5";
            }
        }
        Object answer = value;
        String answerCode = code;
        String answerMessage = message;
        this.importer.handler.post(() -> {
            // The timeout (TaskRunnable kind 8) or the activity's teardown may have answered first.
            if (this.cancelled.getAndSet(true) || this.importer.cancelled || this.importer.pendingResult != this.result) {
                return;
            }
            this.importer.pendingResult = null;
            if (answerCode == null) {
                this.result.success(answer);
            } else {
                this.result.error(answerCode, answerMessage, null);
            }
        });
    }
}
