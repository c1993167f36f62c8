package app.dialog;

import app.signer.SignService;

/* first-commit code kept out of the compile: it needs library internals with no public API
import dropdown.DropdownTextView;

import widget.DropdownPopup;
import widget.ListPopup;
*/

import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.widget.SearchView;

import com.google.android.gms.internal.measurement.ValuePair;

/**
 * Item-click listener shared by several lists. `kind` selects the branch and what `target` is cast
 * to.
 */
public final class ItemClickHandler implements AdapterView.OnItemClickListener {

    public final int kind;
    public final Object target;

    public ItemClickHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (kind) {
            case 0: {
                BrowserPickerDialog picker = (BrowserPickerDialog) target;
                // The index and flag are recorded before dismiss() so the dismiss handler does not
                // log a cancel afterwards.
                picker.adapter.selectedIndex = position;
                picker.selectionMade = true;
                picker.dismiss();
                if (picker.listener != null) {
                    // `packageNames` was already narrowed to installed packages in the same order
                    // as the adapter rows, so `position` indexes both lists.
                    String pkgName = (String) picker.packageNames.get(position);
                    ValuePair deployDelegate = picker.listener;
                    SignService.LOG.g(pkgName, "DeployDelegate: browser selected: {}");
                    SignService.openUri((SignService) deployDelegate.c, (Uri) deployDelegate.b_2, pkgName, false);
                }
                break;
            }
/* first-commit code kept out of the compile: it needs library internals with no public API
            case 1: {
                DropdownTextView dropdown = (DropdownTextView) target;
                Object selectedItem = null;
                // A negative position means the click did not come from a specific row. The
                // popup's current selection is used while it is showing, otherwise null.
                if(position < 0) {
                    ListPopup popup = dropdown.popup;
                    if (!popup.popupWindow.isShowing()) {
                    } else {
                        selectedItem = popup.listView.getSelectedItem();
                    }
                } else {
                    selectedItem = dropdown.getAdapter().getItem(position);
                }

                DropdownTextView.updateText(dropdown, selectedItem);

                AdapterView.OnItemClickListener onItemClickListener =dropdown.getOnItemClickListener();
                ListPopup popup = dropdown.popup;
                if (onItemClickListener != null) {
                    long l;
                    // The same fallback applies to the view, position and id. When the popup is
                    // hidden the listener gets null, -1 and Long.MIN_VALUE.
                    if (view == null || position < 0) {

                        if (!popup.popupWindow.isShowing()) {
                            view = null;
                        } else {
                            view = popup.listView.getSelectedView();
                        }
                        if (!popup.popupWindow.isShowing()) {
                            position = -1;
                        } else {
                            position = popup.listView.getSelectedItemPosition();
                        }
                        if (!popup.popupWindow.isShowing()) {
                            l = Long.MIN_VALUE;
                        } else {
                            l = popup.listView.getSelectedItemId();
                        }
                    } else {
                        l = id;
                    }
                    onItemClickListener.onItemClick(popup.listView, view, position, l);
                }
                // The popup closes only after the text update and the listener call, whatever the
                // click source.
                popup.dismiss();
                break;
            }
            case 2: {
                DropdownPopup dropdownPopup = (DropdownPopup) target;
                // The selection is set first, so the spinner's listener sees the new item.
                dropdownPopup.spinner.setSelection(position);
                if (dropdownPopup.spinner.getOnItemClickListener() != null) {
                    // performItemClick is skipped when no listener is set.
                    dropdownPopup.spinner.performItemClick(view, position, dropdownPopup.adapter.getItemId(position));
                }

                dropdownPopup.dismiss();
                break;
            }
            default: {
                SearchView searchView = (SearchView) target;
                searchView.p(position);
            }
*/
        }
    }
}
