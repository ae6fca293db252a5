/*
 * A dialog with three radio buttons for the app config's download-interactivity setting, coded 0
 * for yes, 1 for no and 2 for mixed. It preselects the button that matches the stored code. When
 * the choice changes, it stores and saves the new code, then posts an EventInteractivitySelected
 * with that code on the default EventBus. Half a second later the dialog closes itself.
 */
package com.maven.mavenflip.view.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.IdRes;

import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.R;
import com.maven.mavenflip.events.EventInteractivitySelected;

import org.greenrobot.eventbus.EventBus;

public class InteractivityDialog extends DialogFragment {

  private RadioButton yesRB, noRB, mixedRB;

  private RadioGroup radioGroup;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      LayoutInflater inflater = getActivity().getLayoutInflater();
      View alertView = inflater.inflate(R.layout.interactivity_dialog, null);
      yesRB = (RadioButton) alertView.findViewById(R.id.yesRB);
      noRB = (RadioButton) alertView.findViewById(R.id.noRB);
      mixedRB = (RadioButton) alertView.findViewById(R.id.mixedRB);
      radioGroup = (RadioGroup) alertView.findViewById(R.id.radioGroup);
      builder.setView(alertView);

      final MavenFlipApp app = (MavenFlipApp) getActivity().getApplication();

      // A stored value other than 0, 1 or 2 leaves all three buttons unchecked.
      if (app.getConfig().getDownloadInteractivity() == 0) {
        yesRB.setChecked(true);
      } else if (app.getConfig().getDownloadInteractivity() == 1) {
        noRB.setChecked(true);
      } else if (app.getConfig().getDownloadInteractivity() == 2) {
        mixedRB.setChecked(true);
      }

      // The listener is attached after the preselection, so the setChecked calls above do not save
      // the config or post events.
      radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
          switch (checkedId){
            case R.id.yesRB:
              app.getConfig().setDownloadInteractivity(0);
              app.saveConfig();
              EventBus.getDefault().post(new EventInteractivitySelected(0));
              break;
            case R.id.noRB:
              app.getConfig().setDownloadInteractivity(1);
              app.saveConfig();
              EventBus.getDefault().post(new EventInteractivitySelected(1));
              break;
            case R.id.mixedRB:
              app.getConfig().setDownloadInteractivity(2);
              app.saveConfig();
              EventBus.getDefault().post(new EventInteractivitySelected(2));
              break;
            // An unknown id saves nothing, but the dialog still closes below.
            default:
              break;
          }
          // The 500 ms delay leaves the new selection on screen briefly before closing.
          // dismissAllowingStateLoss still closes the dialog if the activity's state has already
          // been saved by then.
          Handler handler = new Handler();
          handler.postDelayed(new Runnable() {
            @Override
            public void run() {
              dismissAllowingStateLoss();
            }
          }, 500);
        }
      });

      return builder.create();
    }

    @Override
    public void onResume() {
      super.onResume();
    }

}
