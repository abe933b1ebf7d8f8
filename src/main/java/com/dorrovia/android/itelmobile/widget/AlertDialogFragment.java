package com.dorrovia.android.itelmobile.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;

/**
 * A support lib fragment for displaying an android.app.AlertDialog, allowing us to
 * retain a reference to it even through device configuration changes.<br>
 * If configuration changes, the DialogFragment is automatically recreated, but the underlying
 * android.app.AlertDialog.Builder is not. The creator of this dialog should keep track
 * of any events with the result receiver, since they may be sent to a different instance of their
 * object, if the DialogFragment was recreated at any point during the dialog's display.
 * */
public class AlertDialogFragment extends DialogFragment {
  public static final String TAG = AlertDialogFragment.class.getName();

  /**
   * Every key is prefixed with the class name so it cannot clash with other entries in the
   * arguments bundle.
   */
  private static final String ALERT_DIALOG_RESULT_RECEIVER =
      TAG.concat("ALERT_DIALOG_RESULT_RECEIVER");
  private static final String KEY_TITLE = TAG.concat(".KEY_TITLE");
  private static final String KEY_MESSAGE = TAG.concat(".KEY_MESSAGE");
  private static final String KEY_POSITIVE_BUTTON_TITLE = TAG.concat(".KEY_POSITIVE_BUTTON_TITLE");
  private static final String KEY_NEGATIVE_BUTTON_TITLE = TAG.concat(".KEY_NEGATIVE_BUTTON_TITLE");
  /**
   * Codes sent through the ResultReceiver, always with null resultData. A button click sends its
   * own code, and the dismissal that follows then sends DISMISS_DIALOG as well.
   */
  public static final int POSITIVE_BUTTON_CLICKED = 1;
  public static final int NEGATIVE_BUTTON_CLICKED = 2;
  public static final int DISMISS_DIALOG = 3;

  /**
   * The overloads without button titles pass null for both. This gives a single "OK" button and no
   * negative button.
   */
  public static AlertDialogFragment newInstance(Context context, int titleId, int messageId) {
    return newInstance(context, titleId, messageId, null);
  }

  public static AlertDialogFragment newInstance(Context context,
                                                int titleId,
                                                int messageId,
                                                ResultReceiver resultReceiver) {
    return newInstance(
        context.getResources().getString(titleId),
        context.getResources().getString(messageId),
        null,
        null,
        resultReceiver);
  }

  /**
   * Create an alert dialog with extra buttons.
   *
   * @param context your context
   * @param titleId the string resource for the dialog title
   * @param messageId the string resource for the message
   * @param positiveButtonId the string resource for the positive button title
   * @param negativeButtonId the string resource for the negative button title
   * @param resultReceiver the optional result receiver receives callbacks for results and
   *                       dismissal.  Use {@link AlertDialogFragment#POSITIVE_BUTTON_CLICKED},
   *                       {@link AlertDialogFragment#NEGATIVE_BUTTON_CLICKED} or
   *                       {@link AlertDialogFragment#DISMISS_DIALOG} for the resultCode in the
   *                       send(resultCode, resultData) call.  resultData is null for all result
   *                       codes.
   * @return an instance on which show() can be called
   */
  public static AlertDialogFragment newInstance(Context context,
                                                int titleId,
                                                int messageId,
                                                int positiveButtonId,
                                                int negativeButtonId,
                                                ResultReceiver resultReceiver) {
    return newInstance(
        context.getResources().getString(titleId),
        context.getResources().getString(messageId),
        context.getResources().getString(positiveButtonId),
        context.getResources().getString(negativeButtonId),
        resultReceiver);
  }

  public static AlertDialogFragment newInstance(String title, String message) {
    return newInstance(title, message, null, null, null);
  }

  public static AlertDialogFragment newInstance(String title,
                                                String message,
                                                String positiveButton,
                                                String negativeButton,
                                                ResultReceiver resultReceiver) {
    AlertDialogFragment frag = new AlertDialogFragment();
    Bundle args = new Bundle();
    args.putString(KEY_TITLE, title);
    args.putString(KEY_MESSAGE, message);
    args.putString(KEY_POSITIVE_BUTTON_TITLE, positiveButton);
    args.putString(KEY_NEGATIVE_BUTTON_TITLE, negativeButton);
    // The receiver is kept in the arguments rather than a field, so it survives when the fragment
    // is recreated.
    args.putParcelable(ALERT_DIALOG_RESULT_RECEIVER, resultReceiver);
    frag.setArguments(args);
    return frag;
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);
    // getArguments() is assumed non-null. The fragment must be built through one of the
    // newInstance methods.
    ResultReceiver resultReceiver =
        getArguments().getParcelable(ALERT_DIALOG_RESULT_RECEIVER);
    if (resultReceiver != null) {
      resultReceiver.send(DISMISS_DIALOG, null);
    }
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

    // Pass the result receiver to the listeners
    final ResultReceiver resultReceiver =
      getArguments().getParcelable(ALERT_DIALOG_RESULT_RECEIVER);

    builder.setTitle(getArguments().getString(KEY_TITLE));
    builder.setMessage(getArguments().getString(KEY_MESSAGE));
    String posButton = getArguments().getString(KEY_POSITIVE_BUTTON_TITLE);
    // A null or empty title falls back to "OK", so there is always a positive button.
    if (TextUtils.isEmpty(posButton)) {
      posButton = "OK";
    }
    builder.setPositiveButton(posButton, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        if (resultReceiver != null) {
          resultReceiver.send(POSITIVE_BUTTON_CLICKED, null);
        }
        // Dismissing the dialog leads to onDismiss, so DISMISS_DIALOG follows
        // POSITIVE_BUTTON_CLICKED.
        dialog.dismiss();
      }
    });
    String negButton = getArguments().getString(KEY_NEGATIVE_BUTTON_TITLE);
    // The negative button exists only when a non-empty title was supplied.
    if (!TextUtils.isEmpty(negButton)) {
      builder.setNegativeButton(negButton, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          if (resultReceiver != null) {
            resultReceiver.send(NEGATIVE_BUTTON_CLICKED, null);
          }
          // Dismissing through the fragment also reaches onDismiss, so DISMISS_DIALOG follows
          // NEGATIVE_BUTTON_CLICKED.
          dismiss();
        }
      });
    }

    Dialog dialog = builder.create();
    // Only outside touches are ignored. Cancelling by other means still reaches onDismiss.
    dialog.setCanceledOnTouchOutside(false);
    return dialog;
  }

}
