/*
 * Maps each of the app's three binding layouts to its binding class. getDataBinder binds a view
 * given a layout id, and getLayoutId turns a root view's tag into a layout id. BR ids map to their
 * names by index into BR_NAMES. An unknown id or tag gives null or 0, and the View[] overload
 * always returns null.
 */
package android.databinding;

import android.view.View;

import com.dalnovan.cloud.gravity.gravity.R;
import com.dalnovan.cloud.gravity.gravity.databinding.AccountRecyclerViewItemBinding;
import com.dalnovan.cloud.gravity.gravity.databinding.FragmentFsobjectBinding;
import com.dalnovan.cloud.gravity.gravity.databinding.FragmentGridFsobjectBinding;

/**
 * What the data-binding compiler generates for an app: joins each binding layout to its binding
 * class, and BR ids to their names.
 */
class DataBinderMapper {
    static final int TARGET_MIN_SDK = 16;
    /**
     * Indexed by BR id: 0 is "_all", 1 "cloudAccount", 2 "file", so convertBrIdToString depends on
     * this order.
     */
    private static final String[] BR_NAMES = {"_all", "cloudAccount", "file"};

    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        switch (layoutId) {
            case R.layout.account_recycler_view_item:
                return AccountRecyclerViewItemBinding.bind(view, bindingComponent);
            case R.layout.fragment_fsobject:
                return FragmentFsobjectBinding.bind(view, bindingComponent);
            case R.layout.fragment_grid_fsobject:
                return FragmentGridFsobjectBinding.bind(view, bindingComponent);
        }
        return null;
    }

    ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        // No layout of this app has merge roots.
        return null;
    }

    /**
     * Tags have the form "layout/<layout name>_0"; a null or unknown tag gives 0, not an
     * exception.
     */
    int getLayoutId(String tag) {
        if (tag == null) {
            return 0;
        }
        switch (tag) {
            case "layout/account_recycler_view_item_0":
                return R.layout.account_recycler_view_item;
            case "layout/fragment_fsobject_0":
                return R.layout.fragment_fsobject;
            case "layout/fragment_grid_fsobject_0":
                return R.layout.fragment_grid_fsobject;
        }
        return 0;
    }

    String convertBrIdToString(int id) {
        // Out-of-range ids give null instead of an array index exception: 1 gives "cloudAccount",
        // while -1 or 3 give null.
        return id >= 0 && id < BR_NAMES.length ? BR_NAMES[id] : null;
    }
}
