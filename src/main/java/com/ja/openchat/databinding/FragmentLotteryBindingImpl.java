/*
 * Keeps the lottery screen's draw-count text in step with LotteryViewModel.drawTimes. A change can
 * arrive in two ways: a new view model through setViewModel, or a new value in the observed
 * ObservableInt through onFieldChange. Either way a bit is set in mDirtyFlags and a rebind is
 * requested. executeBindings then takes and clears the bits under the lock, moves the listener
 * onto the current drawTimes and writes its value as text. Every read and write of mDirtyFlags
 * happens inside synchronized(this).
 */
package com.ja.openchat.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.ja.openchat.BR;
import com.ja.openchat.R;

public class FragmentLotteryBindingImpl extends FragmentLotteryBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    /**
     * Bits: 0x1 means the drawTimes value changed, 0x2 means the view model was replaced, and 0x4
     * means a full refresh. The constructor replaces the initial all-ones value with 0x4 through
     * invalidateAll.
     */
    private long mDirtyFlags = -1L;
    @NonNull
    private final ConstraintLayout mboundView0;
    static {
        sIncludes = null;
        // Maps layout ids to slots in the bindings array. Slots 0 and 1 are not listed; they are
        // the root and tvTimesValue, the two views whose tags are cleared in the constructor.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.ivSignInEntry, 2);
        sViewsWithIds.put(R.id.wheelContainer, 3);
        sViewsWithIds.put(R.id.ivWheelBorder, 4);
        sViewsWithIds.put(R.id.wheelView, 5);
        sViewsWithIds.put(R.id.btnSpin, 6);
        sViewsWithIds.put(R.id.cardTimes, 7);
        sViewsWithIds.put(R.id.tvTimesLabel, 8);
        sViewsWithIds.put(R.id.btnRecord, 9);
        sViewsWithIds.put(R.id.cardRules, 10);
        sViewsWithIds.put(R.id.btnSignInHistory, 11);
    }

    public FragmentLotteryBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // 12 is the size of the bindings array, one slot for each index from 0 to 11 used in the
        // cast list below.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 12, sIncludes, sViewsWithIds));
    }
    private FragmentLotteryBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 1 is the number of observable slots, matching the single drawTimes registration at index
        // 0.
        super(bindingComponent, root, 1
            , (android.widget.LinearLayout) bindings[9]
            , (android.widget.ImageView) bindings[11]
            , (android.widget.ImageView) bindings[6]
            , (android.widget.LinearLayout) bindings[10]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[7]
            , (android.widget.ImageView) bindings[2]
            , (android.widget.ImageView) bindings[4]
            , (android.widget.TextView) bindings[8]
            , (android.widget.TextView) bindings[1]
            , (android.widget.FrameLayout) bindings[3]
            , (com.ja.openchat.ui.lottery.view.LotteryWheelView) bindings[5]
            );
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.tvTimesValue.setTag(null);
        setRootTag(root);
        // Forces a first binding pass, so tvTimesValue is filled even if no view model is ever
        // set; with none it shows "0".
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs, because 0x4 alone already falls under the 0x7 mask that
                // makes executeBindings refresh everything.
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // True from any change until executeBindings clears the bits.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // viewModel is the only variable handled. Any other id returns false and stores nothing.
        if (BR.viewModel == variableId) {
            setViewModel((com.ja.openchat.viewmodels.LotteryViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(@Nullable com.ja.openchat.viewmodels.LotteryViewModel ViewModel) {
        // The field is written before the dirty bit is set, so the pass triggered by the rebind
        // reads the new model.
        this.mViewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        // Notifies callbacks registered on this binding that its own viewModel property was
        // replaced.
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            // Slot 0 is the drawTimes field registered in executeBindings. Any other slot returns
            // false, and no rebind follows.
            case 0 :
                return onChangeViewModelDrawTimes((androidx.databinding.ObservableInt) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModelDrawTimes(androidx.databinding.ObservableInt ViewModelDrawTimes, int fieldId) {
        // A fieldId of 0 means the whole observable changed, which is what ObservableInt.set
        // reports. Returning true makes the base class request a rebind.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            // The bits are cleared under the lock, so a change landing after this point sets a
            // fresh bit and gets its own pass instead of being lost.
            mDirtyFlags = 0;
        }
        java.lang.String viewModelDrawTimesTvTimesValueAndroidStringValueOfViewModelDrawTimesGet = null;
        com.ja.openchat.viewmodels.LotteryViewModel viewModel = mViewModel;
        androidx.databinding.ObservableInt viewModelDrawTimes = null;
        int viewModelDrawTimesGet = 0;

        if ((dirtyFlags & 0x7L) != 0) {



                if (viewModel != null) {
                    // read viewModel.drawTimes
                    viewModelDrawTimes = viewModel.drawTimes;
                }
                // Moves the slot-0 listener to the current drawTimes. With a null view model it
                // passes null and the old listener is dropped, so a replaced model's counter no
                // longer triggers rebinds.
                updateRegistration(0, viewModelDrawTimes);
        if (viewModelDrawTimes != null) {
            // read viewModel.drawTimes.get()
            viewModelDrawTimesGet = viewModelDrawTimes.get();
        }


                // read String.valueOf(viewModel.drawTimes.get())
                viewModelDrawTimesTvTimesValueAndroidStringValueOfViewModelDrawTimesGet = java.lang.String.valueOf(viewModelDrawTimesGet);
        }
        if ((dirtyFlags & 0x7L) != 0) {

            // Example: drawTimes holds 3 and set(5) is called. Bit 0x1 is set, 0x1 & 0x7 is
            // non-zero, and this pass writes "5". With no view model the text becomes "0".
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.tvTimesValue, viewModelDrawTimesTvTimesValueAndroidStringValueOfViewModelDrawTimesGet);
        }
    }
}
