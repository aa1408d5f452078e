/*
 * Runs one piece of work on a BandConnection, chosen by kind. Kind 0 posts the status. Kind 1
 * queues a kind-3 task on the connection's executor. Kind 2 reports a snapshot to onConnected. Any
 * other kind, 3 included, loads the battery and then posts the status.
 */
package app.bridge;

public final class ConnectionTask implements Runnable {
    public final int kind;
    public final BandConnection owner;

    public ConnectionTask(BandConnection bandConnection, int n) {
        this.kind = n;
        this.owner = bandConnection;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            default: {
                BandConnection bandConnection2 = this.owner;

                try {
                    bandConnection2.loadBattery();
                    bandConnection2.postStatus();
                } catch (Exception ignored) {}
                return;
            }
            case 1: {
                BandConnection bandConnection = this.owner;
                // The test runs when this task fires, not when it was posted, so a connection that
                // became closed, busy or not "ready" in between is left alone.
                if (bandConnection.closed || bandConnection.busy || !"ready".equals(bandConnection.state)) {
                    return;
                }
                // Kind 3 lands in the default branch, so the battery read runs on the executor.
                bandConnection.executor.execute(new ConnectionTask(bandConnection, 3));
                return;
            }
            case 0: {
                this.owner.postStatus();
                return;
            }
            case 2: {
                BandConnection bandConnection = this.owner;
                bandConnection.onConnected.onConnectionState(bandConnection.snapshot());
            }
        }
    }
}
