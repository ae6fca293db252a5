/*
 * A page-jump dialog. A number picker runs from 1 to a page count taken from the "count" argument,
 * and the positive button passes the chosen page to the hosting ViewActivity's gotoPageNumber. In
 * landscape the picker offers (count - 1) * 2 pages, and the chosen value is mapped back with
 * value / 2 + 1 before the jump.
 */
package com.maven.mavenflip.view.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import com.maven.mavenflip.R;
import com.maven.mavenflip.view.activity.ViewActivity;

public class GoToDialogFragment extends DialogFragment {

  private int count;
  private NumberPicker mShiftPicker;
  private boolean landscape = false;

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Requires arguments holding "landscape" and "count"; the host must be a ViewActivity, since
    // the click handler casts to it.
    landscape = getArguments().getBoolean("landscape");
    count = getArguments().getInt("count");
    // For example, a count of 5 in landscape gives a picker range of 1 to 8.
    if (landscape) {
      count = (count - 1) * 2;
    }

    // The activity's inflater: the Facebook SDK's context exists only once that SDK is set up.
    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
        Context.LAYOUT_INFLATER_SERVICE);
    View gotoView = inflater.inflate(R.layout.fragment_goto, null);

    mShiftPicker = (NumberPicker) gotoView.findViewById(R.id.numberPicker);
    mShiftPicker.setMinValue(1);
    mShiftPicker.setMaxValue(count);

    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.gotopage).setView(gotoView);

    alertDialog.setPositiveButton(R.string.gotopage, new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {

        // Clearing focus commits any number typed into the picker's text field before getValue
        // reads it.
        mShiftPicker.clearFocus();

        // With integer division, picking 1 gives 1, and picking 4 or 5 both give 3.
        if (landscape) {
          ((ViewActivity) getActivity()).gotoPageNumber(((mShiftPicker.getValue()) / 2) + 1);
        } else {
          ((ViewActivity) getActivity()).gotoPageNumber(mShiftPicker.getValue());
        }

      }
    });

    return alertDialog.create();

  }
}
