/*
 * Answers the uninstall confirmation dialog opened by DownloadButtonListener, reaching the
 * fragment, item and row button through that listener's fields.
 */
package app.flashcard;

import android.content.DialogInterface;

import com.dalvifen.dictboxxth.R;

class UninstallConfirmListener implements DialogInterface.OnClickListener {
  final DownloadButtonListener buttonListener;

  @Override
  public void onClick(DialogInterface dialog, int which) {
    switch (which) {
    case DialogInterface.BUTTON_POSITIVE:
      //Yes button clicked
      buttonListener.fragment.deleteDictionary(buttonListener.item.code);
      break;

    case DialogInterface.BUTTON_NEGATIVE:
      //No button clicked
      buttonListener.button.setText(buttonListener.fragment.getString(R.string.text_instaled));
      buttonListener.fragment.adapter.notifyDataSetChanged();
      break;
    }
  }

  UninstallConfirmListener(DownloadButtonListener buttonListener) {
    this.buttonListener = buttonListener;
  }
}
