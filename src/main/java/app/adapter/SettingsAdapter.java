/*
 * Supplies the rows of a settings list and turns row interactions into stored preferences. The
 * constructor builds a fixed list of MenuItemData rows whose second argument doubles as the view
 * type: 0 for a text row with optional status, 1 for a switch, 2 for a seek bar. getView picks a
 * layout by that type, fills it from the preferences and attaches this adapter as switch and seek
 * bar listener. onCheckedChanged and onProgressChanged then write changes back, and some switches
 * also call the ActionListener or refresh the quick search notification.
 */
package app.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import app.notification.QuickSearchNotification;

import com.dalvifen.dictbox.ApiUtils;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.DictionaryManager;
import com.dalvifen.dictbox.ImageSearch;
import com.dalvifen.dictbox.PrefKeys;
import com.dalvifen.dictbox.TtsSoundPlayer;
import com.dalvifen.dictbox.model.MenuItemData;
import com.dalvifen.dictboxxth.R;

import java.util.ArrayList;
import java.util.List;

public class SettingsAdapter extends BaseAdapter implements
		CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {
	/**
	 * Keys identifying each row; switches and seek bars carry one as their tag so the shared
	 * listener callbacks know which setting changed.
	 */
	public enum ItemKey {
		MENU_ADAPTER_ITEM_NONE, GETPROVERSION, OFFLINEENGLISH, INSTALLMOREDICTS, MANAGEDICTS, MANAGEWEBDICTS, AUTOPRONOUNCIATION, FONTSIZE, WORDSUGGESTION, WORDREMINDER, AUTO_CLIPBOARD_LOOKUP, CLEAR_AUDIO_CACHE, CLEAR_IMAGE_CACHE, INSTALL_TTS, THREE_G_IMAGE_SEARCH, VOICE_ACCENT, WORD_OVERLAY, SHOW_PREVIEW_DEFINITION, QUICK_TRANSLATE_NOTIFICATION, SOUND_SPEED_RATE, ONLINE_OFFLINE_SOUND, VOICE_LANG_DETECTION, EXTERNAL_DICTS, THEMES, OFFLINE_TRANSLATOR
	}

	/**
	 * Lets the host handle switches that need more than a stored flag: turning on clipboard lookup
	 * writes no preference here and leaves it to onClipboardLookupEnabled, and turning on external
	 * dictionaries calls onExternalDictsEnabled before the dictionaries reload.
	 */
	public interface ActionListener {
		void onClipboardLookupEnabled();

		void onExternalDictsEnabled();
	}

	List items;
	LayoutInflater inflater;
	Context context;
	String tag = "CustomGoogleNavigationAdapter";

	/**
	 * The context must be an Activity, as it is cast to one for the inflater and for starting
	 * settings screens. Row order here is the display order.
	 */
	public SettingsAdapter(Context context) {

		inflater = ((Activity) (context)).getLayoutInflater();
		this.context = context;
		items = new ArrayList();

		MenuItemData themeNames = new MenuItemData(ItemKey.THEMES, 0,
				resString(R.string.text_themes),
				ApiUtils.getThemeName(this.context));
		items.add(themeNames);

		MenuItemData voiceAccent = new MenuItemData(ItemKey.VOICE_ACCENT, 0,
				resString(R.string.text_choose_accent),
				ApiUtils.getEnglishVariantName());
		items.add(voiceAccent);

		MenuItemData speechSourceMode = new MenuItemData(
				ItemKey.ONLINE_OFFLINE_SOUND, 0,
				resString(R.string.text_choose_sound_source),
				ApiUtils.getSearchModeLabel());
		items.add(speechSourceMode);
		MenuItemData slVoice = new MenuItemData(ItemKey.VOICE_LANG_DETECTION,
				0, resString(R.string.text_choose_voice_lang_source),
				ApiUtils.getSavedLanguageName());
		items.add(slVoice);

		MenuItemData offlineTranslator = new MenuItemData(
				ItemKey.OFFLINE_TRANSLATOR, 0, "Offline Translator",
				"Manage offline translator data");
		items.add(offlineTranslator);

		MenuItemData manageWebDict = new MenuItemData(ItemKey.MANAGEWEBDICTS,
				0, resString(R.string.text_manage_online_dict),
				resString(R.string.text_manage_online_dict_des));
		items.add(manageWebDict);

		MenuItemData quickSearchNotification = new MenuItemData(
				ItemKey.QUICK_TRANSLATE_NOTIFICATION,
				1,
				resString(R.string.text_quick_search_notification),
				resString(R.string.text_quick_search_notification_des));
		items.add(quickSearchNotification);

		MenuItemData wordOverlay = new MenuItemData(ItemKey.WORD_OVERLAY, 0,
				resString(R.string.text_word_overlay),
				resString(R.string.text_word_overlay_des));
		items.add(wordOverlay);

		MenuItemData clipboardLookup = new MenuItemData(
				ItemKey.AUTO_CLIPBOARD_LOOKUP, 1,
				resString(R.string.text_auto_lookup),
				resString(R.string.text_auto_lookup_des));
		items.add(clipboardLookup);

		MenuItemData autoPronunciation = new MenuItemData(
				ItemKey.AUTOPRONOUNCIATION, 1,
				resString(R.string.text_auto_pronunciation),
				resString(R.string.text_auto_pronunciation_des));
		items.add(autoPronunciation);

		MenuItemData wordSuggestion = new MenuItemData(
				ItemKey.WORDSUGGESTION, 1,
				resString(R.string.text_word_suggestion),
				resString(R.string.text_word_suggestion_des));
		items.add(wordSuggestion);

		MenuItemData showPreviewDefinition = new MenuItemData(
				ItemKey.SHOW_PREVIEW_DEFINITION, 1,
				resString(R.string.text_show_preview_definition),
				resString(R.string.text_show_preview_definition_des));
		items.add(showPreviewDefinition);

		MenuItemData imageSearch = new MenuItemData(
				ItemKey.THREE_G_IMAGE_SEARCH, 1,
				resString(R.string.text_image_search),
				resString(R.string.text_image_search_des));
		items.add(imageSearch);

		// Seek rows display only a title built in getView from the stored value, so this subtitle
		// is not shown.
		MenuItemData fontSize = new MenuItemData(ItemKey.FONTSIZE,
				2, resString(R.string.font_size), "100%");
		items.add(fontSize);

		MenuItemData soundSpeedRate = new MenuItemData(
				ItemKey.SOUND_SPEED_RATE, 2,
				"Speed rate", "100%");
		items.add(soundSpeedRate);

		// Cache sizes are measured once here, so the label keeps this size until the adapter is
		// built again.
		MenuItemData clearAudioCache = new MenuItemData(
				ItemKey.CLEAR_AUDIO_CACHE,
				0,
				resString(R.string.text_clear_audio_cache)
						+ " ("
						+ TtsSoundPlayer.getInstance().getSoundCacheSize(
								context) + ")",
				resString(R.string.text_clear_audio_cache_des));
		items.add(clearAudioCache);

		MenuItemData clearImageCache = new MenuItemData(
				ItemKey.CLEAR_IMAGE_CACHE,
				0,
				resString(R.string.text_clear_image_cache)
						+ " ("
						+ ImageSearch.getCacheSizeText(context) + " )",
				resString(R.string.text_clear_image_cache_des));
		items.add(clearImageCache);

		MenuItemData installTTSCache = new MenuItemData(
				ItemKey.INSTALL_TTS, 0, resString(R.string.text_install_tts),
				resString(R.string.text_install_tts_des));
		items.add(installTTSCache);

		String root = DictBoxApp.getExternalDataPath();

		// The external data path is appended to the description so the user sees which folder the
		// switch refers to.
		MenuItemData externalDicts = new MenuItemData(ItemKey.EXTERNAL_DICTS,
				1,
				resString(R.string.text_extenal_dicts), resString(R.string.text_extenal_dicts_des)+ ": "+root);
		items.add(externalDicts);
	}

	/**
	 * Opens the system screen where notifications for this app can be turned back on: the per-app
	 * notification settings on Android O and later, else the app details page addressed by a
	 * package URI. A failure to start it, such as no activity handling the intent, is printed and
	 * otherwise ignored.
	 */
	private void openNotificationSettings() {
		if (context != null) {
			Activity activity = (Activity) context;
			try {
				Intent intent = null;
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
					intent.putExtra(Settings.EXTRA_APP_PACKAGE, DictBoxApp.getInstance().getPackageName());
				} else {
					intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					Uri uri = Uri.parse("package:" + DictBoxApp.getInstance().getPackageName());
					intent.setData(uri);
				}
				activity.startActivity(intent);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

	}

	/**
	 * Asks the user whether to open the notification settings; only the positive button acts.
	 */
	private void showBlockedDialog() {
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					openNotificationSettings();
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					break;
				}
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(
				"Dict Box on Notification Bar is blocked. Do you want to turn it on ?")
				.setPositiveButton("Yes", dialogClickListener)
				.setNegativeButton("No", dialogClickListener).show();
	}

	/**
	 * Applies the quick search notification preference. A missing
	 * DISABLE_QUICK_SEARCH_NOTIFICATION key counts as disabled, so the notification is cancelled
	 * until the switch is turned on. When enabled but blocked, the blocked dialog is shown instead
	 * of posting. Otherwise showNotification receives the inverse of isStopQuickSearch, so the
	 * call from onCheckedChanged passes true. Any exception is swallowed.
	 */
	public void toggleNotification(boolean isStopQuickSearch) {
		try {

			if (DictBoxApp.getPreferences().optBoolean(PrefKeys.DISABLE_QUICK_SEARCH_NOTIFICATION, true)) {
				QuickSearchNotification.getInstance().cancelNotification(context);
			} else {
				int level = android.os.Build.VERSION.SDK_INT;
				// From O onward the check is on the notification channel, which can be blocked on
				// its own; earlier versions only have the app-wide switch.
				if (level >= Build.VERSION_CODES.O) {
					if (QuickSearchNotification.getInstance().isNotificationChannelBlocked(context)) {
						showBlockedDialog();
					} else {
						if (isStopQuickSearch) {
							QuickSearchNotification.getInstance().showNotification(context, false);
						} else {
							QuickSearchNotification.getInstance().showNotification(context, true);
						}
					}
				} else {
					if (!QuickSearchNotification.getInstance().areNotificationsEnabled(context)) {
						showBlockedDialog();
					} else {
						if (isStopQuickSearch) {
							QuickSearchNotification.getInstance().showNotification(context, false);
						} else {
							QuickSearchNotification.getInstance().showNotification(context, true);
						}
					}
				}
			}

		} catch (Exception ex) {
		}
	}

	/**
	 * Builds or reuses the row's view and holder for its view type, then fills it from the item
	 * and the preferences.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = convertView;
		TextItemHolder holder = null;
		CheckItemHolder checkItemHolder = null;
		SeekItemHolder seekItemHolder = null;
		int itemType = getItemViewType(position);

		// itemType==0: item with title, description and status
		// itemType==1: item with title, description and switch
		// itemType==2: item with title and seek bar

		if (convertView == null) {
			switch (itemType) {
			case 0:
				view = inflater.inflate(R.layout.listview_item_preference,
						parent, false);
				holder = new TextItemHolder();
				holder.title = (TextView) view.findViewById(R.id.tv_Title);
				holder.description = (TextView) view.findViewById(R.id.tv_Des);
				holder.status = (TextView) view.findViewById(R.id.tv_Status);
				view.setTag(R.layout.listview_item_preference, holder);
				break;

			case 1:
				view = inflater.inflate(R.layout.listview_item_preference_checkbox,
						parent, false);
				checkItemHolder = new CheckItemHolder();
				checkItemHolder.title = (TextView) view.findViewById(R.id.tv_Title);
				checkItemHolder.description = (TextView) view.findViewById(R.id.tv_Des);
				view.setTag(R.layout.listview_item_preference_checkbox, checkItemHolder);
				checkItemHolder.switchButton = (SwitchCompat) view
						.findViewById(R.id.switchButton);
				break;

			case 2:
				view = inflater.inflate(R.layout.listview_item_preference_fontsize,
						parent, false);
				seekItemHolder = new SeekItemHolder();
				seekItemHolder.title = (TextView) view
						.findViewById(R.id.tvFontSizeTitle);
				seekItemHolder.seekBar = (SeekBar) view.findViewById(R.id.seekBar);
				// The seek holder is attached to the view at the end of binding rather than here.
				break;
			}

		} else {
			switch (itemType) {
			case 0:
				if (convertView != null
						&& convertView.getTag() instanceof TextItemHolder) {
					view = convertView;
					holder = (TextItemHolder) view.getTag();

				} else {
					view = inflater.inflate(R.layout.listview_item_preference,
							parent, false);
					holder = new TextItemHolder();
					holder.title = (TextView) view.findViewById(R.id.tv_Title);
					holder.description = (TextView) view.findViewById(R.id.tv_Des);
					holder.status = (TextView) view.findViewById(R.id.tv_Status);
					view.setTag(R.layout.listview_item_preference, holder);
				}
				break;
			case 1:
				if (convertView != null
						&& convertView.getTag() instanceof CheckItemHolder) {
					view = convertView;
					checkItemHolder = (CheckItemHolder) view.getTag();

				} else {
					view = inflater.inflate(
							R.layout.listview_item_preference_checkbox, parent,
							false);
					checkItemHolder = new CheckItemHolder();
					checkItemHolder.title = (TextView) view
							.findViewById(R.id.tv_Title);
					checkItemHolder.description = (TextView) view.findViewById(R.id.tv_Des);
					view.setTag(R.layout.listview_item_preference_checkbox, checkItemHolder);
					checkItemHolder.switchButton = (SwitchCompat) view
							.findViewById(R.id.switchButton);
				}

				break;
			case 2:
				if (convertView != null
						&& convertView.getTag() instanceof SeekItemHolder) {
					view = convertView;
					seekItemHolder = (SeekItemHolder) view.getTag();

				} else {
					view = inflater.inflate(
							R.layout.listview_item_preference_fontsize, parent,
							false);
					seekItemHolder = new SeekItemHolder();
					seekItemHolder.title = (TextView) view
							.findViewById(R.id.tvFontSizeTitle);
					seekItemHolder.seekBar = (SeekBar) view
							.findViewById(R.id.seekBar);
				}
				break;
			}
		}
		switch (itemType) {
		case 1: {
			// The listener is detached and the switch reset to off before loading state, so
			// setting it from preferences does not fire onCheckedChanged and write back, and a
			// recycled switch does not keep another row's state.
			checkItemHolder.switchButton.setOnCheckedChangeListener(null);
			checkItemHolder.switchButton.setChecked(false);

			// For the inverted flags the switch stays off when the key is absent and otherwise
			// shows the negation; for example MUTE_AUTO_PRONUNCIATION stored as false shows the
			// switch on.
			if (((MenuItemData) items.get(position)).kind == ItemKey.AUTOPRONOUNCIATION) {
				checkItemHolder.switchButton.setTag(ItemKey.AUTOPRONOUNCIATION);
				boolean isMute = DictBoxApp.getPreferences().optBoolean(
						PrefKeys.MUTE_AUTO_PRONUNCIATION);
				if (DictBoxApp.getPreferences().has(PrefKeys.MUTE_AUTO_PRONUNCIATION)) {
					checkItemHolder.switchButton.setChecked(!isMute);
				}

			}

			if (((MenuItemData) items.get(position)).kind == ItemKey.QUICK_TRANSLATE_NOTIFICATION) {

				checkItemHolder.switchButton.setTag(ItemKey.QUICK_TRANSLATE_NOTIFICATION);

				boolean disabled = DictBoxApp.getPreferences().optBoolean(
						PrefKeys.DISABLE_QUICK_SEARCH_NOTIFICATION);

				if (DictBoxApp.getPreferences().has(PrefKeys.DISABLE_QUICK_SEARCH_NOTIFICATION)) {
					checkItemHolder.switchButton.setChecked(!disabled);
				}

			}
			if (((MenuItemData) items.get(position)).kind == ItemKey.EXTERNAL_DICTS) {

				checkItemHolder.switchButton.setTag(ItemKey.EXTERNAL_DICTS);
				if (DictBoxApp.getInstance().isExternalDictsEnabled()) {

					checkItemHolder.switchButton.setChecked(true);
				}

			}
			// Word suggestion and preview definition treat the key's presence as disabled, so the
			// switch is on whenever the key is absent.
			if (((MenuItemData) items.get(position)).kind == ItemKey.WORDSUGGESTION) {

				checkItemHolder.switchButton.setTag(ItemKey.WORDSUGGESTION);

				if (!DictBoxApp.getPreferences().has(PrefKeys.DISABLE_WORD_SUGGESTION)) {
					checkItemHolder.switchButton.setChecked(true);
				}

			}

			if (((MenuItemData) items.get(position)).kind == ItemKey.AUTO_CLIPBOARD_LOOKUP) {

				checkItemHolder.switchButton.setTag(ItemKey.AUTO_CLIPBOARD_LOOKUP);

				boolean disabled = DictBoxApp.getPreferences().optBoolean(
						PrefKeys.DISABLE_CLIPBOARD_LOOKUP);

				if (DictBoxApp.getPreferences().has(PrefKeys.DISABLE_CLIPBOARD_LOOKUP)) {
					checkItemHolder.switchButton.setChecked(!disabled);
				}

			}

			if (((MenuItemData) items.get(position)).kind == ItemKey.THREE_G_IMAGE_SEARCH) {

				checkItemHolder.switchButton.setTag(ItemKey.THREE_G_IMAGE_SEARCH);

				boolean disabled = DictBoxApp.getPreferences().optBoolean(
						PrefKeys.DISABLE_IMAGE_SEARCH);

				if (DictBoxApp.getPreferences().has(PrefKeys.DISABLE_IMAGE_SEARCH)) {
					checkItemHolder.switchButton.setChecked(!disabled);
				}

			}
			if (((MenuItemData) items.get(position)).kind == ItemKey.SHOW_PREVIEW_DEFINITION) {

				checkItemHolder.switchButton
						.setTag(ItemKey.SHOW_PREVIEW_DEFINITION);

				if (!DictBoxApp.getPreferences().has(PrefKeys.DISABLE_PREVIEW_DEFINITION)) {
					checkItemHolder.switchButton.setChecked(true);
				}

			}

			// Reattached only after the state is set, so only user taps reach onCheckedChanged.
			checkItemHolder.switchButton.setOnCheckedChangeListener(this);
			checkItemHolder.title.setText(((MenuItemData) items.get(position)).title);
			checkItemHolder.description
					.setText(((MenuItemData) items.get(position)).subtitle);
		}
			break;

		case 0:
			holder.title.setText(((MenuItemData) items.get(position)).title);
			holder.description.setText(((MenuItemData) items.get(position)).subtitle);
			// Status text is hidden by default and shown only for the word overlay row, as On or
			// Off from WORD_OVERLAY_ENABLED.
			holder.status.setVisibility(View.GONE);
			if (((MenuItemData) items.get(position)).kind == ItemKey.WORD_OVERLAY) {
				boolean isWordOverlayEnabled = DictBoxApp.getPreferences().optBoolean(PrefKeys.WORD_OVERLAY_ENABLED, false);
				if (isWordOverlayEnabled) {
					holder.status.setText("On");
				} else {
					holder.status.setText("Off");
				}
				holder.status.setVisibility(View.VISIBLE);
			}
			break;

		case 2: {
			if (((MenuItemData) items.get(position)).kind == ItemKey.FONTSIZE) {

				// Kept so onProgressChanged can update the label of the most recently bound font
				// size row.
				fontSizeLabel = seekItemHolder.title;

				seekItemHolder.seekBar.setMax(10);
				seekItemHolder.seekBar.setTag(ItemKey.FONTSIZE);
				try {
					// The bar has 11 steps, 0 to 10, each worth 10 percent above 100; a stored 130
					// gives index 3. Values below 100 are shown as 110. If reading the value
					// fails, the catch leaves the bar and title unset.
					int fontSize = DictBoxApp.getPreferences().getInt(PrefKeys.FONT_SIZE);
					if (fontSize < 100) {
						fontSize = 110;
					}
					int index = (fontSize - 100) / 10;
					if (seekItemHolder.title != null) {
						seekItemHolder.title.setText(resString(R.string.font_size)
								+ ": " + fontSize + "%");
					}

					seekItemHolder.seekBar.setProgress(index);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (((MenuItemData) items.get(position)).kind == ItemKey.SOUND_SPEED_RATE) {

				speedLabel = seekItemHolder.title;

				seekItemHolder.seekBar.setMax(10);
				seekItemHolder.seekBar.setTag(ItemKey.SOUND_SPEED_RATE);
				try {

					// Step 5 is 100 percent: steps 0 to 5 map to 50 to 100 percent in tens, steps
					// above 5 to twenty times the step, so 7 reads 140 and 10 reads 200. A missing
					// value defaults to step 5.
					int speedRate = DictBoxApp.getPreferences().optInt(
							PrefKeys.SOUND_SPEED_RATE, 5);
					int valueLabel = 50 + speedRate * 10;
					if (speedRate > 5) {
						valueLabel = speedRate * 20;
					}
					if (seekItemHolder.title != null) {
						seekItemHolder.title.setText(resString(R.string.sound_speed_rate)
								+ ": " + valueLabel + "%");
					}

					seekItemHolder.seekBar.setProgress(speedRate);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			// Attached after setProgress, so loading the stored value does not reach
			// onProgressChanged, which also ignores changes not made by the user.
			seekItemHolder.seekBar.setOnSeekBarChangeListener(null);
			seekItemHolder.seekBar.setOnSeekBarChangeListener(this);
			view.setTag(R.layout.listview_item_preference_fontsize, seekItemHolder);

		}
			break;

		}
		return view;
	}

	/**
	 * Maps a switch change to a preference, with the row found from the ItemKey that getView set
	 * as the switch tag.
	 */
	public void onCheckedChanged(CompoundButton buttonView, boolean checked) {

		ItemKey key = (ItemKey) buttonView.getTag();

		// most preferences store the disabled state
		switch (key) {
		case AUTOPRONOUNCIATION: {
			if (checked) {
				DictBoxApp
						.putPreference(PrefKeys.MUTE_AUTO_PRONUNCIATION, false);
			} else {
				DictBoxApp
						.putPreference(PrefKeys.MUTE_AUTO_PRONUNCIATION, true);
			}
		}
			break;
		case QUICK_TRANSLATE_NOTIFICATION: {
			if (checked) {
				DictBoxApp
						.putPreference(PrefKeys.DISABLE_QUICK_SEARCH_NOTIFICATION, false);
			} else {
				DictBoxApp
						.putPreference(PrefKeys.DISABLE_QUICK_SEARCH_NOTIFICATION, true);
			}
			// Re-applies the notification right away; toggleNotification cancels it when the new
			// value is disabled.
			toggleNotification(false);

		}
			break;
		case EXTERNAL_DICTS: {
			// The disabled state is stored; turning it on also lets the listener ask for storage
			// access. The dictionaries are loaded again with or without the external folder.
			DictBoxApp.putPreference(PrefKeys.DISABLE_EXTERNAL_DICTS, !checked);
			if (checked) {
				if (listener != null) {
					listener.onExternalDictsEnabled();
				}
			}
			DictionaryManager.getInstance().reloadDicts();

		}
			break;
		case WORDSUGGESTION: {
			if (checked) {
				// Writing null when enabled and an empty string when disabled pairs with getView,
				// which shows the switch on only while the key is absent.
				DictBoxApp.putPreference(
						PrefKeys.DISABLE_WORD_SUGGESTION, null);
			} else {
				DictBoxApp.putPreference(
						PrefKeys.DISABLE_WORD_SUGGESTION, "");
			}

		}
			break;
		case SHOW_PREVIEW_DEFINITION: {
			if (checked) {
				DictBoxApp.putPreference(
						PrefKeys.DISABLE_PREVIEW_DEFINITION, null);
			} else {
				DictBoxApp.putPreference(
						PrefKeys.DISABLE_PREVIEW_DEFINITION, "");
			}

		}
			break;

		// Enabling stores nothing here and only notifies the listener; with no listener the switch
		// shows on while the stored flag stays as it was.
		case AUTO_CLIPBOARD_LOOKUP: {
			if (checked) {

				if (listener != null) {
					listener.onClipboardLookupEnabled();
				}

			} else {
				DictBoxApp
						.putPreference(PrefKeys.DISABLE_CLIPBOARD_LOOKUP, true);
			}
		}
			break;

		case THREE_G_IMAGE_SEARCH: {
			if (checked) {
				DictBoxApp
						.putPreference(PrefKeys.DISABLE_IMAGE_SEARCH, false);
			} else {
				DictBoxApp
						.putPreference(PrefKeys.DISABLE_IMAGE_SEARCH, true);
			}
		}
			break;

		default:
			break;
		}
	}

	TextView fontSizeLabel;
	TextView speedLabel;

	/**
	 * Handles only user drags; the tag picks the setting, and an untagged bar falls to
	 * MENU_ADAPTER_ITEM_NONE and is ignored.
	 */
	public void onProgressChanged(SeekBar seeker, int progress, boolean fromUser) {

		ItemKey key = ItemKey.MENU_ADAPTER_ITEM_NONE;

		if (seeker.getTag() != null) {
			key = (ItemKey) seeker.getTag();
		}

		if (fromUser) {

			switch (key) {
			// Progress 0 to 10 maps to 100 to 200 percent; progress 4 stores and shows 140.
			case FONTSIZE: {
				// update text font size
				int fontSize = 100 + progress * 10;
				if (fontSizeLabel != null) {
					fontSizeLabel.setText(resString(R.string.font_size) + ": "
							+ fontSize + "%");
				}

				try {
					// Font size is stored as the percentage, whereas speed below is stored as the
					// raw step.
					DictBoxApp.getPreferences().put(PrefKeys.FONT_SIZE, fontSize);
				} catch (Exception e) {
				}
			}

				break;
			case SOUND_SPEED_RATE: {
				// update sound speed rate setting

				try {
					DictBoxApp.getPreferences().put(
							PrefKeys.SOUND_SPEED_RATE, progress);
				} catch (Exception e) {
				}

				// Same mapping as in getView: progress 2 shows 70 percent, progress 8 shows 160.
				int valueLabel = 50 + progress * 10;
				if (progress > 5) {
					valueLabel = progress * 20;
				}
				if (speedLabel != null) {
					speedLabel.setText(resString(R.string.sound_speed_rate) + ": "
							+ valueLabel + "%");
				}

			}
				break;
			}

		}

	}

	private String resString(int id) {
		return context.getString(id);
	}

	public void onStartTrackingTouch(SeekBar seeker) {

	}

	public void onStopTrackingTouch(SeekBar seeker) {

	}

	ActionListener listener;

	public void setListener(ActionListener listener) {
		this.listener = listener;
	}

	boolean enabled = true;

	/**
	 * Holder for text rows: title, description and the status used only by the word overlay row.
	 */
	static class TextItemHolder {
		TextView title;
		TextView description;
		TextView status;
	}

	static class CheckItemHolder {
		TextView title;
		TextView description;
		SwitchCompat switchButton;
	}

	static class SeekItemHolder {
		TextView title;
		SeekBar seekBar;
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * The row's second constructor argument is used as its view type, 0, 1 or 2, which selects the
	 * layout in getView.
	 */
	public int getItemViewType(int position) {
		return ((MenuItemData) items.get(position)).iconRes;
	}

}
