package com.dorrovia.android.itelmobile.widget;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A support lib fragment for displaying an android.app.ProgressDialog, allowing us to
 * retain a reference to it even through device configuration changes.
 * <p>
 * If configuration changes, the DialogFragment is automatically recreated, but the underlying
 * ProgressDialog is not.
 * </p>
 */
public class ProgressDialogFragment extends DialogFragment {
  public static final String TAG = ProgressDialogFragment.class.getName();

  private static final String KEY_TITLE = TAG.concat(".KEY_TITLE");
  private static final String KEY_MESSAGE = TAG.concat(".KEY_MESSAGE");
  private static final String KEY_CANCELABLE = TAG.concat(".KEY_CANCELABLE");

  /**
   * The listener is not stored in the arguments. After recreation it is null and the cancel button
   * only closes the dialog.
   */
  private ProgressDialogListener listener;

  /**
   * Initialise a new instance of ProgressDialogFragment without a cancel button and without a
   * listener.
   *
   * @param titleId the string resource id of the title of the dialog.
   * @param messageId the string resource id of the message of the dialog.
   * @return an instance of ProgressDialogFragment that can be displayed with .show() using a fragment
   * manager
   */
  public static ProgressDialogFragment newInstance(int titleId, int messageId) {
    return newInstance(titleId, messageId, false, null);
  }

  /**
   * Initialise a new instance of ProgressDialogFragment.
   *
   * @param titleId the string resource id of the title of the dialog.
   * @param messageId the string resource id of the message of the dialog.
   * @param cancelable whether to include a cancel button on this dialog.
   * @param progressDialogListener notified when the cancel button is tapped. It is not kept in
   * the arguments, so it is not restored when the fragment is recreated.
   * @return an instance of ProgressDialogFragment that can be displayed with .show() using a
   * fragment manager.
   */
  public static ProgressDialogFragment newInstance(int titleId,
                                                   int messageId,
                                                   boolean cancelable,
                                                   ProgressDialogListener progressDialogListener) {
    ProgressDialogFragment frag = new ProgressDialogFragment();
    frag.listener = progressDialogListener;
    // 2 is only the initial capacity; the Bundle grows to hold all three entries.
    Bundle args = new Bundle(2);
    args.putInt(KEY_TITLE, titleId);
    args.putInt(KEY_MESSAGE, messageId);
    args.putBoolean(KEY_CANCELABLE, cancelable);
    frag.setArguments(args);

    // Cancelling is only possible through the optional cancel button
    frag.setCancelable(false);

    return frag;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    ProgressDialog dialog = new ProgressDialog(getActivity());
    int titleId = getArguments().getInt(KEY_TITLE);
    // A missing or zero id means no title. The same rule applies to the message below.
    if (titleId > 0) { dialog.setTitle(titleId); }
    int messageId = getArguments().getInt(KEY_MESSAGE);
    if (messageId > 0) { dialog.setMessage(getActivity().getString(messageId)); }
    dialog.setIndeterminate(true);
    // Both the dialog and the fragment are non-cancelable, so neither the back key nor an outside
    // touch closes it.
    dialog.setCancelable(false);
    setCancelable(false);
    if (getArguments().getBoolean(KEY_CANCELABLE)) {
      // The dialog closes after this listener runs, as an AlertDialog button does by default. The
      // label is a fixed English string.
      dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          if (listener != null) {
            listener.onProgressDialogCancelled();
          }
        }
      });
    }

    return dialog;
  }

  public interface ProgressDialogListener {
    void onProgressDialogCancelled();
  }
}
