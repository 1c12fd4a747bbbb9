/*
 * Hosts the Me tab's layout, bound to a MeViewModel from the app's factory. On every resume it
 * shows or hides the wallet row according to the config's wallet flag.
 */
package com.ja.openchat.ui.me;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.ViewModelProviders;

import com.ja.openchat.AppViewModelFactory;
import com.ja.openchat.BR;
import com.ja.openchat.R;
import com.ja.openchat.databinding.FragmentMeBinding;
import com.ja.openchat.viewmodels.MeViewModel;
import com.zy.openchat.core.model.config.AppConfigInfo;

import me.goldze.mvvmhabit.base.BaseFragment;

public class MeFragment extends BaseFragment<FragmentMeBinding, MeViewModel> {
    @Override
    public int initContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return R.layout.fragment_me;
    }

    @Override
    public int initVariableId() {
        return BR.viewModel;
    }

    @Override
    public MeViewModel initViewModel() {
        // Scoped to this fragment, so the same MeViewModel survives a configuration change and is
        // cleared together with the fragment.
        return ViewModelProviders.of(this, AppViewModelFactory.getInstance(requireActivity().getApplication())).get(MeViewModel.class);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read again on each resume, so a config saved while the tab was hidden takes effect on
        // return. The button and its divider line always change together.
        int wallet = AppConfigInfo.walletEnabled() ? View.VISIBLE : View.GONE;
        binding.walletBtn.setVisibility(wallet);
        binding.walletBtnLine.setVisibility(wallet);
    }
}
