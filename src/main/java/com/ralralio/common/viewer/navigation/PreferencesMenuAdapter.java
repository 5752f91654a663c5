/*
 * Builds the viewer's preferences menu and serves its rows. There are six logical rows with ids 0
 * to 5: the sleep mode checkbox, reading orientation, a separator, the sync notes checkbox, a
 * separator and about. createView sets two flags: one hides row 1 when DocumentFactory.getIbkCode
 * is not -1, the other hides rows 3 and 4 for books that cannot sync. getItemId maps each list
 * position to its logical id. Checkboxes write straight to the default preferences through their
 * listeners, the orientation row slides in a submenu, and the about row opens InfoActivity.
 */
package com.ralralio.common.viewer.navigation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.ralralio.common.AnimationIds;
import com.ralralio.common.InfoActivity;
import com.ralralio.common.LayoutIds;
import com.ralralio.common.Ralralio;
import com.ralralio.common.StringIds;
import com.ralralio.common.ViewIds;
import com.ralralio.common.cloud.BookSyncService;
import com.ralralio.common.document.Document;
import com.ralralio.common.document.DocumentFactory;

public final class PreferencesMenuAdapter extends BaseAdapter implements
    AdapterView.OnItemClickListener, MenuViewFactory {

  BookNavigator navigator;
  /**
   * True when DocumentFactory.getIbkCode does not return -1; it hides the orientation row.
   */
  boolean hasAnnotations = false;
  /**
   * True when BookSyncService reports the book as not syncable; it hides the sync row and the
   * separator after it.
   */
  boolean syncDisabled = false;
  LayoutInflater inflater;

  public PreferencesMenuAdapter(final Context context) {
    this.inflater = LayoutInflater.from(context);
  }

  @Override
  public final View createView(
      final BookNavigator navigator, final ViewGroup parent) {
    this.navigator = navigator;

    final Document doc = navigator.getDocument();
    // Both flags are set before the list is attached, so the first getCount already sees them.
    this.hasAnnotations = DocumentFactory.getIbkCode(doc) != -1;
    this.syncDisabled = !BookSyncService.isBookSyncable(doc);

    final View menu = this.inflater.inflate(LayoutIds.preferences_menu, parent, false);
    NavigationHelper.bindCloseButton(navigator, menu);
    ((TextView) menu.findViewById(ViewIds.label_title)).setText(StringIds.preferences);
    menu.findViewById(ViewIds.button_back).setVisibility(View.GONE);

    final ListView options = (ListView) menu.findViewById(ViewIds.list_content);
    options.setAdapter(this);
    options.setOnItemClickListener(this);
    return menu;
  }

  @Override
  public final int getCount() {
    // Example: with both flags set, 6 - 1 - 2 = 3 rows are left.
    int count = 6;
    if (this.hasAnnotations) {
      --count;
    }
    if (this.syncDisabled) {
      count -= 2;
    }
    return count;
  }

  @Override
  public final Object getItem(final int pos) {
    return null;
  }

  @Override
  public final long getItemId(final int pos) {
    // Example: with both flags set, position 1 becomes 2 (the separator) and position 2 becomes 3
    // and then 5 (about); with only syncDisabled set, position 3 becomes 5.
    int interval = pos;
    if (this.hasAnnotations && interval > 0) {
      ++interval;
    }
    if (this.syncDisabled && interval >= 3) {
      interval += 2;
    }
    return interval;
  }

  @Override
  public final int getItemViewType(final int pos) {
    // Checkbox rows give type 2, disclosure rows type 1 and separators type 0.
    switch ((int) getItemId(pos)) {
    case 0:
    case 3:
      return 2;
    case 1:
    default:
      return 1;
    case 2:
    case 4:
      return 0;
    }
  }

  @SuppressLint("StringFormatMatches")
  @Override
  public final View getView(final int pos, final View reuse,
      final ViewGroup parent) {
    View item = reuse;
    if (item == null) {
      parent.getContext();
      // A reused view always comes from the same view type, so only a new view needs a layout
      // chosen.
      switch (getItemViewType(pos)) {
      case 0: {
        item = this.inflater.inflate(LayoutIds.list_separator, parent, false);
        break;
      }
      case 1: {
        item = this.inflater.inflate(
            LayoutIds.pref_item_disclosure, parent, false);
        break;
      }
      case 2: {
        item = this.inflater.inflate(
            LayoutIds.pref_item_checkable, parent, false);
        break;
      }
      }
    }

    final TextView label = (TextView) item.findViewById(ViewIds.label_title);
    switch ((int) getItemId(pos)) {
    case 0: {
      label.setText(StringIds.disable_sleep_mode);
      final CheckBox pref = (CheckBox) item.findViewById(ViewIds.checkbox);
      // Removing the listener first keeps setChecked from saving the value it just read, and from
      // firing a listener left on a reused view.
      pref.setOnCheckedChangeListener(null);
      pref.setChecked(PreferenceManager.getDefaultSharedPreferences(Ralralio.getInstance()).getBoolean(
          "DisableSleepMode.viewer", false));
      pref.setOnCheckedChangeListener(new SleepModeChangeListener(this));
      break;
    }
    case 1: {
      label.setText(StringIds.reading_orientation);
      // Rows 1 and 5 share the disclosure layout and their views are reused, so each row sets the
      // icon's visibility itself.
      item.findViewById(ViewIds.icon_disclosure).setVisibility(View.VISIBLE);
      break;
    }
    case 2: {
      break;
    }
    case 3: {
      label.setText(StringIds.sync_notes);
      final CheckBox pref = (CheckBox) item.findViewById(ViewIds.checkbox);
      pref.setOnCheckedChangeListener(null);
      pref.setChecked(PreferenceManager.getDefaultSharedPreferences(Ralralio.getInstance()).getBoolean(
          "SyncEnabled.cloud", false));
      pref.setOnCheckedChangeListener(new SyncNotesChangeListener(this));
      break;
    }
    case 4: {
      break;
    }
    case 5: {
      final Resources res = item.getResources();
      label.setText(res.getString(StringIds.about_app,
          res.getString(StringIds.app_name)));
      // Hidden here because a view reused from row 1 would still show the icon.
      item.findViewById(ViewIds.icon_disclosure).setVisibility(View.GONE);
      break;
    }
    }
    return item;
  }

  @Override
  public final int getViewTypeCount() {
    return 3;
  }

  @Override
  public final boolean isEnabled(final int pos) {
    // Only disclosure rows respond to clicks; checkbox rows change through their own checkbox and
    // separators do nothing.
    return (getItemViewType(pos) == 1);
  }

  @Override
  public final void onItemClick(final AdapterView parent, final View view,
      final int pos, final long id) {
    switch ((int) getItemId(pos)) {
    case 0:
    case 2:
    case 3:
    case 4: {
      // Do nothing.
      break;
    }
    case 1: {
      // Nothing happens when no ViewAnimator holds the list.
      final ViewAnimator viewer = NavigationHelper.findAnimator(parent);
      if (viewer != null) {
        final Context context = viewer.getContext();
        final OrientationMenuAdapter menu =
            new OrientationMenuAdapter(getClass(), this.inflater);
        final View next = menu.createView(this.navigator, viewer);

        viewer.setInAnimation(context, AnimationIds.slide_left_in);
        viewer.setOutAnimation(context, AnimationIds.slide_left_out);
        // The new menu is added and shown before the old one at index 0 is removed, so the slide
        // runs from the old menu to the new one.
        viewer.addView(next);
        viewer.setDisplayedChild(viewer.getChildCount() - 1);
        viewer.removeViewAt(0);
      }
      break;
    }
    case 5: {
      final Context context = this.inflater.getContext();
      // Starts InfoActivity from the inflater's context.
      final Intent intent = new Intent(context, InfoActivity.class);
      context.startActivity(intent);
      break;
    }
    }
  }

}
