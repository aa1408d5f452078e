// Stand-in for androidx.core.widget.TextViewCompat's Oreo action-mode callback: delegates, and rebuilds the "process text" menu items.
package compat;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import java.util.List;

/**
 * Wraps an action-mode callback, passing each call through, and on every prepare rebuilds the
 * process-text menu items before delegating.
 */
public final class OreoCallback implements ActionMode.Callback {
    private final ActionMode.Callback callback;
    private final TextView textView;

    public OreoCallback(ActionMode.Callback callback, TextView textView) {
        this.callback = callback;
        this.textView = textView;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        return callback.onCreateActionMode(mode, menu);
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        Context context = textView.getContext();
        PackageManager packageManager = context.getPackageManager();
        // The platform's own process-text items are dropped and one is added per activity that
        // handles the action, marked read-only unless the view is editable.
        for (int i = menu.size() - 1; i >= 0; i--) {
            MenuItem item = menu.getItem(i);
            if (item.getIntent() != null && Intent.ACTION_PROCESS_TEXT.equals(item.getIntent().getAction())) {
                menu.removeItem(item.getItemId());
            }
        }
        Intent query = new Intent().setAction(Intent.ACTION_PROCESS_TEXT).setType("text/plain");
        List<ResolveInfo> handlers = packageManager.queryIntentActivities(query, 0);
        boolean readOnly = !(textView.onCheckIsTextEditor() && textView.isEnabled());
        for (int i = 0; i < handlers.size(); i++) {
            ResolveInfo info = handlers.get(i);
            // Only the package and the exported flag are checked here; the androidx callback also
            // skips exported activities whose required permission the app has not been granted.
            if (!context.getPackageName().equals(info.activityInfo.packageName) && !info.activityInfo.exported) continue;
            Intent intent = new Intent(query).putExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, readOnly)
                    .setClassName(info.activityInfo.packageName, info.activityInfo.name);
            menu.add(Menu.NONE, Menu.NONE, 100 + i, info.loadLabel(packageManager)).setIntent(intent)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        return callback.onPrepareActionMode(mode, menu);
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return callback.onActionItemClicked(mode, item);
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        callback.onDestroyActionMode(mode);
    }
}
