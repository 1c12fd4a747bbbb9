/*
 * Shows the lottery tab: fragment_lottery is bound to a LotteryViewModel from the shared factory
 * under BR.viewModel, and the draw times are reloaded on each resume.
 */
package com.ja.openchat.ui.lottery;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.lifecycle.ViewModelProviders;

import com.ja.openchat.AppViewModelFactory;
import com.ja.openchat.BR;
import com.ja.openchat.R;
import com.ja.openchat.databinding.FragmentLotteryBinding;
import com.ja.openchat.viewmodels.LotteryViewModel;

import me.goldze.mvvmhabit.base.BaseFragment;

public class LotteryFragment extends BaseFragment<FragmentLotteryBinding, LotteryViewModel> {
    @Override
    public int initContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return R.layout.fragment_lottery;
    }

    @Override
    public int initVariableId() {
        return BR.viewModel;
    }

    @Override
    public LotteryViewModel initViewModel() {
        // Scoped to this fragment; AppViewModelFactory builds it with the Application.
        return ViewModelProviders.of(this, AppViewModelFactory.getInstance(requireActivity().getApplication())).get(LotteryViewModel.class);
    }

    @Override
    public void onResume() {
        super.onResume();
        // MainActivity replaces this fragment back in on each tab switch, so the reload runs every
        // time the Lottery tab is shown.
        viewModel.loadDrawTimes();
    }
}
