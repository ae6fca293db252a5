/*
 * Shows a single-choice list of how many editions to keep. On a pick it stores the chosen position
 * in the app config, saves it, has the app adjust its automatic issues, and posts an event on
 * EventBus before the dialog closes. Listeners that need the new value can read the config once
 * the event arrives.
 */
package com.maven.mavenflip.view.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.R;
import com.maven.mavenflip.events.EventKeepAvailableSelected;

import org.greenrobot.eventbus.EventBus;

/**
 * Chooses how many editions the app keeps (the settings' keep-available value): position i keeps
 * i + 1 editions, the last one keeps them all.
 */
public class KeepAvailableDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final MavenFlipApp app = (MavenFlipApp) getActivity().getApplication();

        // There are eight entries. Indices 0 to 6 read "1" to "7 edições", so picking index 2
        // keeps 3, and index 7 means all editions.
        String[] items = new String[8];
        for (int i = 0; i < 7; i++) {
            items[i] = (i + 1) + " edições";
        }
        items[7] = getString(R.string.todas_edicoes);

        return new AlertDialog.Builder(getActivity())
                .setSingleChoiceItems(items, app.getConfig().getKeepAvailableValue(), (dialog, which) -> {
                    app.getConfig().setKeepAvailableValue(which);
                    // The config is saved before adjusting and posting, so anything reacting to
                    // the event reads the new value.
                    app.saveConfig();
                    app.adjustAutoIssuesAfterChange();
                    EventBus.getDefault().post(new EventKeepAvailableSelected());
                    // Allowing state loss lets a tap that arrives after the activity saved its
                    // state close the dialog without throwing.
                    dismissAllowingStateLoss();
                })
                .create();
    }
}
