/*
 * Supplies C2CActivityViewModel, MeViewModel and LotteryViewModel through ViewModelProvider,
 * building each with the Application held by the single shared factory.
 */
package com.ja.openchat;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.ja.openchat.viewmodels.C2CActivityViewModel;
import com.ja.openchat.viewmodels.LotteryViewModel;
import com.ja.openchat.viewmodels.MeViewModel;

/** Makes the app's view models, each with the Application. */
public class AppViewModelFactory extends ViewModelProvider.NewInstanceFactory {
    private static volatile AppViewModelFactory instance;
    private final Application application;

    private AppViewModelFactory(Application application) {
        this.application = application;
    }

    /**
     * Double-checked locking on the volatile field creates the factory once; any later call
     * returns that instance and ignores the Application it passes.
     */
    public static AppViewModelFactory getInstance(Application application) {
        if (instance == null) {
            synchronized (AppViewModelFactory.class) {
                if (instance == null) {
                    instance = new AppViewModelFactory(application);
                }
            }
        }
        return instance;
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // Classes are compared exactly, so a subclass of one of the three, or any other class,
        // reaches the IllegalArgumentException below.
        if (modelClass == C2CActivityViewModel.class) {
            return (T) new C2CActivityViewModel(application);
        }
        if (modelClass == MeViewModel.class) {
            return (T) new MeViewModel(application);
        }
        if (modelClass == LotteryViewModel.class) {
            return (T) new LotteryViewModel(application);
        }
        throw new IllegalArgumentException("Unknown ViewModel class: " + modelClass.getName());
    }
}
