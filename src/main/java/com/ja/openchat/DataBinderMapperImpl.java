/*
 * Turns an inflated root view into the binding class for one of three layouts, as the data-binding
 * runtime asks. A view is accepted only when both the layout id and the root's tag name the same
 * layout; getLayoutId maps such a tag back to its id, and collectDependencies adds the library's
 * base adapters mapper.
 */
package com.ja.openchat;

import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.ja.openchat.databinding.ActivityC2cCallBindingImpl;
import com.ja.openchat.databinding.FragmentLotteryBindingImpl;
import com.ja.openchat.databinding.FragmentMeBindingImpl;

import java.util.ArrayList;
import java.util.List;

/** Maps each binding layout, checked by its root tag, to its binding class. */
public class DataBinderMapperImpl extends DataBinderMapper {
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        Object tag = view.getTag();
        // A root without a tag throws here, before any layout is tried.
        if (tag == null) {
            throw new RuntimeException("view must have a tag");
        }
        // Layout id and tag must agree: the fragment_me id with the tag layout/fragment_lottery_0
        // passes none of the three checks and throws below.
        if (layoutId == R.layout.fragment_me && "layout/fragment_me_0".equals(tag)) {
            return new FragmentMeBindingImpl(component, view);
        }
        if (layoutId == R.layout.fragment_lottery && "layout/fragment_lottery_0".equals(tag)) {
            return new FragmentLotteryBindingImpl(component, view);
        }
        if (layoutId == R.layout.activity_c2c_call && "layout/activity_c2c_call_0".equals(tag)) {
            return new ActivityC2cCallBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for layout " + layoutId + " is invalid. Received: " + tag);
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // Multi-root requests are not served; null is returned for every layout id.
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        // A null tag becomes an empty string because switching on a null String throws; that and
        // any unknown tag give 0.
        switch (tag == null ? "" : tag) {
            case "layout/fragment_me_0":
                return R.layout.fragment_me;
            case "layout/fragment_lottery_0":
                return R.layout.fragment_lottery;
            case "layout/activity_c2c_call_0":
                return R.layout.activity_c2c_call;
            default:
                return 0;
        }
    }

    @Override
    public String convertBrIdToString(int localId) {
        // Id 3 gives viewModel, id 0 gives _all, and any other id gives null.
        return localId == BR.viewModel ? "viewModel" : localId == BR._all ? "_all" : null;
    }

    @Override
    public List<DataBinderMapper> collectDependencies() {
        List<DataBinderMapper> result = new ArrayList<>();
        result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return result;
    }
}
