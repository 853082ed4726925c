/*
 * Lists the enabled languages, with a checkbox marking the one stored in the app properties, and
 * switches language when another row is tapped. The list and the current language are read once,
 * when the activity is constructed. Tapping a different row writes the choice into the properties,
 * saves them, refreshes the checkmarks and restarts the application. Tapping the current row does
 * nothing.
 */
package com.galravo.pelrano.UI.Settings;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import activity.AbstractSideBarActivity;

import app.locale.Language2;

import com.pelephone.car_obd.R;
import com.galravo.pelrano.PelraNoApp;
import com.galravo.pelrano.Model.TextBundleManager;

import java.util.Vector;

public class LanguageSettingsActivity extends AbstractSideBarActivity {
	
	private ListView languageList = null;
	
	/**
	 * Captured at construction and changed only by the click handler, so the adapter's checkmark
	 * follows the latest pick.
	 */
	private Language2 currentLanguage = PelraNoApp.getInstance2().getProperties().getLanguage();
	private Vector<Language2> languages = Language2.getEnabledLanguages();

	private LanguageAdapter adapter = null;

	@Override
	protected void onContentReady(Bundle savedInstanceState) {
		setContentView(R.layout.language_settings_layout);
		languageList = (ListView) findViewById(R.id.language_list);
		languageList.setAdapter(adapter = new LanguageAdapter());
		languageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions index straight into the vector because the adapter serves the same
				// vector in the same order.
				Language2 selectedLanguage = languages.get(position);				
				if (selectedLanguage.equals(currentLanguage)) return;				

				// Apply langage change
				PelraNoApp.getInstance2().getProperties().setLanguage(selectedLanguage);
				
				currentLanguage = selectedLanguage;
				// Saving before the restart keeps the new language once the application comes back
				// up.
				PelraNoApp.getInstance2().saveProperties();
				adapter.notifyDataSetChanged();
				// Restart application, if language was changed
				PelraNoApp.getInstance2().restart();
			}
		});
	}

	private class LanguageAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return languages.size();
		}

		@Override
		public Object getItem(int position) {
			return languages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = PelraNoApp.getInstance2().wrapInflater(
					LanguageSettingsActivity.this, getLayoutInflater())
					.inflate(R.layout.language_settings_item, null);
			}			
			
			// Recycled rows keep their ViewHolder in the view tag, so the child views are looked
			// up once per inflated row rather than on every bind.
			ViewHolder holder = (ViewHolder) convertView.getTag();
			if (holder == null) {
				holder = this.new ViewHolder(convertView);
				convertView.setTag(holder);
			}
			
			Language2 language = languages.get(position);
			holder.checkBox.setChecked(language.equals(currentLanguage));			
			// The row label is the language's own text resource, so each name is shown through the
			// text bundle.
			holder.nameView.setText(TextBundleManager.getInstance().getText2(language.resourceId));			
			
			return convertView;
		}
		
		class ViewHolder {
			public ViewHolder(View root) {
				nameView = (TextView)root.findViewById(R.id.language_setting_item_name);
				checkBox = (CheckBox)root.findViewById(R.id.language_setting_item_chb);
			}
			TextView nameView = null;
			CheckBox checkBox = null;
		}
	}
}
