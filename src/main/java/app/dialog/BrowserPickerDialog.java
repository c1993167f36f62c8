/*
 * Shows a cancellable list of browsers to pick from, built only from those of the given package
 * names that are installed. The constructor looks up each package and keeps its label and icon at
 * the same index as its name. It then replaces packageNames with the installed subset, so a row
 * position maps straight to a package. A row tap goes to ItemClickHandler kind 0, the cancel
 * button to ButtonClickHandler kind 0, and closing to DismissHandler kind 0, and these handlers
 * share selectionMade.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.widget.ListView;

import com.google.android.gms.internal.measurement.ValuePair;
import com.pelvovan.beepay.MainActivity;
import com.pelvovan.beepay.R;

import logging.Logger2;
import logging.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

public final class BrowserPickerDialog extends AlertDialog {

    public static final Logger2 LOG = LoggerFactory.getLogger(BrowserPickerDialog.class);
    public final int titleResId = R.string.browser_picker_title;
    public final int messageResId = R.string.browser_picker_none_selected;
    public final int layoutId = R.layout.browser_picker_item;
    public final ListView listView;
    public List packageNames;
    public ValuePair listener;
    public IconTextAdapter adapter;
    /**
     * Set once the dialog has an outcome, so DismissHandler does not log a cancel after a row has
     * been picked.
     */
    public boolean selectionMade;

    public BrowserPickerDialog(MainActivity activity, List packageNames) {
        super(activity);
        this.packageNames = packageNames;
        setCanceledOnTouchOutside(false);
        setTitle(titleResId);

        ButtonClickHandler clickHandler = new ButtonClickHandler(this, 0);
        // add negative button
        this.setButton(BUTTON_NEGATIVE, getContext().getString(R.string.dialogCancel), clickHandler);

        // add dismiss handler
        this.setOnDismissListener(new DismissHandler(this, 0));

        // keep only the installed packages
        ArrayList icons = new ArrayList<>();
        // labels, icons and installedPackages grow together, one entry per installed package, so
        // index i in each refers to the same app.
        ArrayList labels = new ArrayList<>();
        ArrayList installedPackages = new ArrayList<>();
        PackageManager pm = getContext().getPackageManager();
        // A name with no installed package makes getPackageInfo throw NameNotFoundException,
        // caught below, so that name adds nothing to any list.
        for (Object item : packageNames) {
            String packageName = (String) item;
            try {
                final PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
                if (packageInfo.packageName.equals(packageName)) {
                    LOG.c(packageName, "loadPackageInfo: found installed {}");
                    labels.add(packageInfo.applicationInfo.loadLabel(pm).toString());

                    Context ctx = getContext();
                    Drawable ic = null;
                    try {
                        // The icon is read through the other app's own resources at the highest
                        // listed density to get its largest variant. If that yields null, loadIcon
                        // supplies the icon instead.
                        final Context otherCtx = ctx.createPackageContext(packageInfo.packageName, Context.CONTEXT_IGNORE_SECURITY);
                        ic = otherCtx.getResources().getDrawableForDensity(packageInfo.applicationInfo.icon, DisplayMetrics.DENSITY_XXXHIGH, null);
                    } catch (PackageManager.NameNotFoundException e) {
                        throw new AssertionError(e);
                    }
                    if (ic == null) {
                        ic = packageInfo.applicationInfo.loadIcon(ctx.getPackageManager());
                    }
                    icons.add(ic);
                    installedPackages.add(packageName);
                }
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        // From here packageNames matches the adapter rows in order, and ItemClickHandler indexes
        // it by row position.
        this.packageNames = installedPackages;

        listView = (ListView) LayoutInflater.from(getContext()).inflate(R.layout.dialog_list, null);
        this.setView(listView);
        if (adapter == null) {
            adapter = new IconTextAdapter(getContext(), icons, labels, this.layoutId);
        }
        listView.setAdapter(adapter);
        // add single click listener
        listView.setOnItemClickListener(new ItemClickHandler(0, this));
    }
}
