/*
 * Maps the R.layout values and their view tags to the matching binding classes, and binding
 * property ids back to names. The numbers in BR index the array in InnerBrLookup, so the two must
 * keep the same order.
 */
package android.databinding;

import au.com.daldarex.solar.BR;

class DataBinderMapper {
    final static int TARGET_MIN_SDK = 16;

    public DataBinderMapper() {
    }

    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, android.view.View view, int layoutId) {
        // Any id other than the two known layouts falls through to the null return below.
        switch (layoutId) {
            case au.com.daldarex.solar.R.layout.systems:
                return au.com.daldarex.solar.a.a.SystemsBinding.bind(view, bindingComponent);
            case au.com.daldarex.solar.R.layout.system_list_item:
                return au.com.daldarex.solar.a.a.SystemListItemBinding.bind(view, bindingComponent);
        }
        return null;
    }

    ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, android.view.View[] views, int layoutId) {
        return null;
    }

    /**
     * Tags have the form layout/<name>_0. An unknown tag, or null, returns 0.
     */
    int getLayoutId(String tag) {
        if ("layout/systems_0".equals(tag)) {
            return au.com.daldarex.solar.R.layout.systems;
        }
        if ("layout/system_list_item_0".equals(tag)) {
            return au.com.daldarex.solar.R.layout.system_list_item;
        }
        return 0;
    }

    String convertBrIdToString(int id) {
        // An out-of-range id returns null instead of throwing. For example, 2 gives "inverter" and
        // 3 gives null.
        if (id < 0 || id >= InnerBrLookup.sKeys.length) {
            return null;
        }
        return InnerBrLookup.sKeys[id];
    }

    private static class InnerBrLookup {
        static String[] sKeys = new String[]{"_all", "viewModel", "inverter"};
    }
}
