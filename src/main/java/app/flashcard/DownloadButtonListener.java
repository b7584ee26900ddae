/*
 * Handles taps on a dictionary row's image, using the row button's label as a three-state switch.
 * "Installed" arms an uninstall: the label becomes "uninstall" and the icon a trash can.
 * "Uninstall" opens a yes/no dialog answered by UninstallConfirmListener. Any other label starts a
 * download, but only when the network is available.
 */
package app.flashcard;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dalvifen.dictbox.ApiUtils;
import com.dalvifen.dictboxxth.R;

class DownloadButtonListener implements View.OnClickListener {
  final Button button;
  final DictDownloadFragment.DictItem item;
  final ProgressBar progressBar;
  final DictDownloadFragment.DictAdapter adapter;
  final DictDownloadFragment fragment;

  @Override
  public void onClick(View view) {
    ImageView imgView = (ImageView) view;
    // Labels are compared with the localized resource strings, so those strings double as state
    // values.
    if (button.getText().equals(fragment.getString(R.string.text_instaled))) {
      button.setText(fragment.getString(R.string.text_uninstall));
      imgView.setImageResource(R.drawable.ic_action_trash);
    } else if (button.getText().equals(fragment.getString(R.string.text_uninstall))) {
      UninstallConfirmListener listener = new UninstallConfirmListener(this);
      AlertDialog.Builder confirmDeletionDialog = new AlertDialog.Builder(fragment.getActivity())
          .setMessage("Are you sure to uninstall '" + item.label + "'?");
      confirmDeletionDialog.setPositiveButton(fragment.getString(R.string.yes), listener);
      confirmDeletionDialog.setNegativeButton(fragment.getString(R.string.no), listener);
      confirmDeletionDialog.setCancelable(false).show();
    } else {
      // With no network it shows a toast and returns, leaving the row unchanged.
      if (!ApiUtils.isNetworkAvailable()) {
        Toast.makeText(fragment.getActivity(), "Download data requires an internet connection",
            Toast.LENGTH_SHORT).show();
        return;
      }
      // Disabling the image blocks a second start; the item comes from adapter.items at the tagged
      // position, not from the item field.
      view.setEnabled(false);
      int pos = (Integer) view.getTag();
      DictDownloadFragment.DictItem item = adapter.items[pos];
      fragment.downloadDictionary(item);
      // Immediate feedback until the adapter redraws the row from isDownloading.
      button.setText(fragment.getString(R.string.text_starting));
      imgView.setImageResource(R.drawable.ic_action_download_stop);
      progressBar.setVisibility(View.VISIBLE);
    }
  }

  DownloadButtonListener(DictDownloadFragment dictDownloadFragment, DictDownloadFragment.DictAdapter dictAdapter,
      Button button, DictDownloadFragment.DictItem dictItem, ProgressBar progressBar) {
    this.fragment = dictDownloadFragment;
    this.adapter = dictAdapter;
    this.button = button;
    this.item = dictItem;
    this.progressBar = progressBar;
  }
}
