/*
 * Builds the reader's top-level preferences list and serves as both its adapter and its click
 * handler. createView stores the navigator, checks whether the document can sync, and binds the
 * list to this object. Rows are addressed by a fixed item id from 0 to 11; when sync is
 * unavailable, getItemId shifts the last position past the sync rows. Checkbox rows write
 * preferences through small listener classes, while clicks on disclosure rows swap the
 * ViewAnimator's menu for a font, color, adjustment or orientation submenu, or open InfoActivity.
 */
package com.ralralio.common.viewer.navigation;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.ralralio.common.AnimationIds;
import com.ralralio.common.BoolResources;
import com.ralralio.common.DrawableIds;
import com.ralralio.common.InfoActivity;
import com.ralralio.common.LayoutIds;
import com.ralralio.common.Ralralio;
import com.ralralio.common.StringIds;
import com.ralralio.common.ViewIds;
import com.ralralio.common.cloud.BookSyncService;
import com.ralralio.common.document.Document;
import com.ralralio.common.document.epub.ReaderSettings;

public class PreferencesMenu extends BaseAdapter
    implements AdapterView.OnItemClickListener, MenuViewFactory {
  
  /**
   * True when BookSyncService reports that the document cannot be synced; set in createView and
   * used by getCount and getItemId to drop item ids 9 and 10, the sync row and the separator after
   * it.
   */
  boolean syncUnavailable = false;
  
  LayoutInflater inflater;
  BookNavigator navigator;
  
  public PreferencesMenu(Context context) {
    inflater = LayoutInflater.from(context);
  }

  @Override
  public final View createView(BookNavigator navigator, ViewGroup parent) {
    this.navigator = navigator;
    // Set before the list is bound because getCount, getItemId and getView read these fields as
    // soon as the adapter is attached.
    syncUnavailable = !BookSyncService.isBookSyncable(navigator.getDocument());
    
    View view = inflater.inflate(LayoutIds.preferences_menu, parent, false);
    NavigationHelper.bindCloseButton(navigator, view);
    ((TextView) view.findViewById(ViewIds.label_title)).setText(StringIds.preferences);
    // Back button hidden on this top-level menu; the submenus built in onItemClick wire up their
    // own.
    view.findViewById(ViewIds.button_back).setVisibility(View.GONE);
    
    ListView listView = (ListView) view.findViewById(ViewIds.list_content);
    listView.setAdapter(this);
    listView.setOnItemClickListener(this);
    return view;
  }

  @Override
  public int getCount() {
    return syncUnavailable ? 10 : 12;
  }

  @Override
  public Object getItem(int i) {
    return null;
  }

  @Override
  public long getItemId(int position) {
    // Example without sync: getCount is 10, positions 0 to 8 keep their ids and position 9 maps to
    // 11, the About row, so ids 9 and 10 are never produced.
    if (syncUnavailable && position >= 9) {
      return position + 2;
    } else {
      return position;
    }
  }

  @Override
  public int getViewTypeCount() {
    // Five layouts: font size picker, separator, disclosure row, checkbox row, and checkbox row
    // with subtitle; ListView only recycles a view into a row of the same type.
    return 5;
  }
  
  @Override
  public int getItemViewType(int position) {
    // Pull up the ID of the item at the specified position.
    // This may already have been mapped around.
    int actualPosition = (int) getItemId(position);
    // Row ids: 0 is font size; 1 font, 2 color, 3 adjustments, 7 orientation and 11 about are
    // disclosures; 5 and 6 are checkboxes; 9 is sync with a subtitle; 4, 8 and 10 are separators.
    switch (actualPosition) {
      case 0: return 0;
      case 1: case 2: case 3: case 7: case 11: return 2;
      case 5: case 6: return 3;
      case 9: return 4;
      case 4: case 8: case 10: return 1;
      default: return 2;
    }
  }
  
  @Override
  public boolean isEnabled(int position) {
    // Only disclosure rows respond to clicks; checkbox rows change through their own CheckBox, the
    // font size row through its buttons, and separators ignore taps.
    return getItemViewType(position) == 2;
  }
  
  @Override
  @SuppressLint("StringFormatMatches")
  public View getView(int position, View view, ViewGroup parent) {
    // A non-null view is a recycled view of the same type, so only its content is rebound below.
    if (view == null) {
      parent.getContext();
      switch (getItemViewType(position)) {
        case 0: {
          view = inflater.inflate(LayoutIds.pref_item_fontsize, parent, false);
          break;
        }
        case 1: {
          view = inflater.inflate(LayoutIds.list_separator, parent, false);
          break;
        }
        case 2: {
          view = inflater.inflate(LayoutIds.pref_item_disclosure, parent, false);
          break;
        }
        case 3: {
          view = inflater.inflate(LayoutIds.pref_item_checkable, parent, false);
          break;
        }
        case 4: {
          view = inflater.inflate(LayoutIds.pref_item_checkable_subtitle, parent, false);
          break;
        }
      }
    }
    TextView labelView = (TextView) view.findViewById(ViewIds.label_title);
    switch ((int) getItemId(position)) {
      case 0: {
        SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(Ralralio.getInstance());
        String scale = prefs.getString("FontSize.epub.viewer", ReaderSettings.DEFAULT_SIZE_NAME);
        // Medium stays selected when the stored name matches none of FONT_SIZE_NAMES.
        int selectedId = ViewIds.font_size_medium;
        // Ordered to match ReaderSettings.FONT_SIZE_NAMES index by index, since both the loop
        // below and FontSizeClickListener pair ids and names by position.
        int[] fontSizeButtonIds = new int[] {
            ViewIds.font_size_xsmall,
            ViewIds.font_size_small,
            ViewIds.font_size_medium,
            ViewIds.font_size_large,
            ViewIds.font_size_xlarge,
            ViewIds.font_size_xxlarge
        };
        for (int i = 0; i < ReaderSettings.FONT_SIZE_NAMES.length; ++i) {
          if (ReaderSettings.FONT_SIZE_NAMES[i].equals(scale)) {
            selectedId = fontSizeButtonIds[i];
            break;
          }
        }
        
        for (int id : fontSizeButtonIds) {
          final ImageButton button = (ImageButton) view.findViewById(id);
          // Each button's listener shares the id array and this row view, so one click can restyle
          // all six buttons.
          button.setOnClickListener(new FontSizeClickListener(this, fontSizeButtonIds, view));
          button.setBackgroundResource(
              (id == selectedId) ?
                  DrawableIds.shape_imagebutton_oval_selected : DrawableIds.background_imagebutton_oval);
        }
        break;
      }
      case 1: {
        labelView.setText(StringIds.font);
        view.findViewById(ViewIds.icon_disclosure).setVisibility(View.VISIBLE);
        break;
      }
      case 2: {
        labelView.setText(StringIds.color);
        view.findViewById(ViewIds.icon_disclosure).setVisibility(View.VISIBLE);
        break;
      }
      case 3: {
        labelView.setText(StringIds.typo_adjust);
        view.findViewById(ViewIds.icon_disclosure).setVisibility(View.VISIBLE);
        break;
      }
      case 5: {
        labelView.setText(StringIds.open_first_page);
        CheckBox checkBox = (CheckBox) view.findViewById(ViewIds.checkbox);
        // Listener cleared before setChecked so binding a recycled row does not fire the previous
        // listener and rewrite its preference; the other checkbox rows follow the same order.
        checkBox.setOnCheckedChangeListener(null);
        boolean continueReading =
            PreferenceManager.getDefaultSharedPreferences(Ralralio.getInstance()).getBoolean(
             "RestoreLastPage.viewer",
             parent.getResources().getBoolean(BoolResources.remember_last_page));
        // Inverted: the row reads as opening at the first page, so the box is checked when
        // RestoreLastPage.viewer is false; the default comes from the remember_last_page boolean
        // resource.
        checkBox.setChecked(!continueReading);
        checkBox.setOnCheckedChangeListener(new RestoreLastPageListener2(this));
        break;
      }
      case 6: {
        labelView.setText(StringIds.disable_sleep_mode);
        CheckBox checkBox = (CheckBox) view.findViewById(ViewIds.checkbox);
        checkBox.setOnCheckedChangeListener(null);
        boolean checked =
            PreferenceManager.getDefaultSharedPreferences(Ralralio.getInstance()).getBoolean(
                "DisableSleepMode.viewer", false);
        checkBox.setChecked(checked);
        checkBox.setOnCheckedChangeListener(new DisableSleepModeListener2(this));
        break;
      }
      case 7: {
        labelView.setText(StringIds.reading_orientation);
        view.findViewById(ViewIds.icon_disclosure).setVisibility(View.VISIBLE);
        break;
      }
      case 9: {
        labelView.setText(StringIds.sync_notes);
        TextView subtitleView = (TextView) view.findViewById(ViewIds.label_subtitle);
        Document document = navigator.getDocument();
        String lastSyncTime =
            BookSyncService.formatLastSync(
                view.getResources(), document.getBundleId(), document.getDirectory().getPath());
        // The subtitle shows the last sync time only when formatLastSync returns one; otherwise it
        // is removed from the layout.
        if (lastSyncTime != null) {
          subtitleView.setText(view.getResources().getString(StringIds.last_sync, lastSyncTime));
          subtitleView.setVisibility(View.VISIBLE);
        } else {
          subtitleView.setVisibility(View.GONE);
        }
        CheckBox checkBox = (CheckBox) view.findViewById(ViewIds.checkbox);
        checkBox.setOnCheckedChangeListener(null);
        boolean checked =
            PreferenceManager.getDefaultSharedPreferences(Ralralio.getInstance()).getBoolean(
                "SyncEnabled.cloud", false);
        checkBox.setChecked(checked);
        // The listener receives the subtitle view so toggling sync can show or hide it without
        // rebinding the row.
        checkBox.setOnCheckedChangeListener(new SyncEnabledListener2(this, document, subtitleView));
        break;
      }
      case 11: {
        Resources resources = view.getResources();
        labelView.setText(resources.getString(StringIds.about_app, resources.getString(StringIds.app_name)));
        view.findViewById(ViewIds.icon_disclosure).setVisibility(View.GONE);
        break;
      }
    }
    return view;
  }

  @Override
  public void onItemClick(AdapterView adapter, View view, int position, long id) {
    ViewAnimator parent;
    Activity activity;
    // Switches on the item id rather than the position, so the About row is matched as 11 even
    // when the sync rows are hidden.
    switch ((int) getItemId(position)) {
      case 1: {
        // When findAnimator yields null, the click is ignored.
        if ((parent = NavigationHelper.findAnimator(adapter)) != null) {
          activity = navigator.getActivity();
          FontFaceAdapter adapter2 = new FontFaceAdapter(inflater);
          // Submenus reuse the preferences_menu layout, each with its own title, close button and
          // back button listener.
          View menuView = adapter2.inflater.inflate(LayoutIds.preferences_menu, parent, false);
          NavigationHelper.bindCloseButton(navigator, menuView);
          ((TextView) menuView.findViewById(ViewIds.label_title)).setText(StringIds.font);
          menuView.findViewById(ViewIds.button_back)
              .setOnClickListener(new OpenFontMenuListener(adapter2, navigator));
          ((ListView) menuView.findViewById(ViewIds.list_content)).setAdapter(adapter2);
          parent.setInAnimation(activity, AnimationIds.slide_left_in);
          parent.setOutAnimation(activity, AnimationIds.slide_left_out);
          parent.addView(menuView);
          // Adds the submenu as the last child, slides to it, then removes the first child, which
          // is the outgoing menu when it was the animator's only child.
          parent.setDisplayedChild(parent.getChildCount() - 1);
          parent.removeViewAt(0);
        }
        break;
      }
      case 2: {
        if ((parent = NavigationHelper.findAnimator(adapter)) != null) {
          activity = navigator.getActivity();
          ColorSchemeAdapter adapter2 = new ColorSchemeAdapter(inflater);
          View menuView = adapter2.inflater.inflate(LayoutIds.preferences_menu, parent, false);
          NavigationHelper.bindCloseButton(navigator, menuView);
          ((TextView) menuView.findViewById(ViewIds.label_title)).setText(StringIds.color);
          menuView.findViewById(ViewIds.button_back)
              .setOnClickListener(new BackToPreferencesListener(adapter2, navigator));
          ListView listView = (ListView) menuView.findViewById(ViewIds.list_content);
          listView.setAdapter(adapter2);
          // Only the color list sends row taps to its adapter, so tapping anywhere on a color row
          // checks its radio.
          listView.setOnItemClickListener(adapter2);
          parent.setInAnimation(activity, AnimationIds.slide_left_in);
          parent.setOutAnimation(activity, AnimationIds.slide_left_out);
          parent.addView(menuView);
          parent.setDisplayedChild(parent.getChildCount() - 1);
          parent.removeViewAt(0);
        }
        break;
      }
      case 3: {
        if ((parent = NavigationHelper.findAnimator(adapter)) != null) {
          activity = navigator.getActivity();
          ViewerSettingsAdapter adapter2 = new ViewerSettingsAdapter(inflater);
          View menuView = adapter2.inflater.inflate(LayoutIds.preferences_menu, parent, false);
          NavigationHelper.bindCloseButton(navigator, menuView);
          ((TextView) menuView.findViewById(ViewIds.label_title)).setText(StringIds.adjustments);
          menuView.findViewById(ViewIds.button_back)
              .setOnClickListener(new OpenDisplayMenuListener(adapter2, navigator));
          ((ListView) menuView.findViewById(ViewIds.list_content)).setAdapter(adapter2);
          parent.setInAnimation(activity, AnimationIds.slide_left_in);
          parent.setOutAnimation(activity, AnimationIds.slide_left_out);
          parent.addView(menuView);
          parent.setDisplayedChild(parent.getChildCount() - 1);
          parent.removeViewAt(0);
        }
        break;
      }
      case 7: {
        if ((parent = NavigationHelper.findAnimator(adapter)) != null) {
          activity = navigator.getActivity();
          // Unlike the other submenus, the orientation adapter builds its own view through
          // createView and receives this class and the shared inflater.
          OrientationMenuAdapter adapter2 = new OrientationMenuAdapter(getClass(), inflater);
          View menuView = adapter2.createView(navigator, parent);
          parent.setInAnimation(activity, AnimationIds.slide_left_in);
          parent.setOutAnimation(activity, AnimationIds.slide_left_out);
          parent.addView(menuView);
          parent.setDisplayedChild(parent.getChildCount() - 1);
          parent.removeViewAt(0);
        }
        break;
      }
      case 11: {
        // Starts InfoActivity with the inflater's context rather than through the navigator.
        final Context context = inflater.getContext();
        context.startActivity(new Intent(context, InfoActivity.class));
        break;
      }
    }
  }
}
