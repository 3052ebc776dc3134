/*
 * Lets the user tick launchable apps and returns their database item IDs to the caller. onCreate
 * wraps the stored apps, marking those whose ID is in the incoming list as selected. If the
 * database is empty, a background task first fills it from the package manager and streams each
 * app into the adapter through progress updates. Force reload runs the same task to add newly
 * installed apps and delete removed ones. Ticks update both the wrapper flag and mSelectedAppsIds,
 * and the back key or close button returns that list.
 */
package net.norsano.android.launchx.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import net.norsano.android.launchx.free.components.DialogActionBar;
import net.norsano.android.launchx.free.db.InstalledApplicationsDb;
import net.norsano.android.launchx.free.db.LXApplication;

public class LXApplicationPicker extends Activity {

	/**
	 * The same key is used to read the initial selection from the launching intent and to return
	 * the final selection; its value is an ArrayList<Long> of item IDs.
	 */
	public static final String EXTRA_SELECTED_APPLICATIONS_IDS = "LAUNCHX_EXTRA_SELECTED_APPLICATIONS_IDS";

	/** Menu Options */
	public static final int MENU_FORCE_RELOAD = Menu.FIRST;

	/**
	 * When the intent supplies a list, this is that deserialized list itself, changed in place by
	 * addSelectedApp/removeSelectedApp and sent back by saveAndFinish.
	 */
	private ArrayList<Long> mSelectedAppsIds;
	private ListView mApplicationsListView;

	private ProgressDialog mLoadAppsProgressDialog;
	private LXApplicationAdapter mApplicationAdapter;
	/**
	 * Starts as the caller's current item count (0 if the extra is missing), then goes up by one
	 * per tick and down by one per untick, so it can be checked against the 35-item cap.
	 */
	private int mTotalNumberOfItems;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.application_picker);

		// Title bar
		setTitle(getString(R.string.launchx_app_name) + " - Applications Picker");
		((TextView) findViewById(R.id.title_bar_sub_text)).setText("Applications Picker");

		// On tablets the activity also wires a dialog action bar with a reload button and a close
		// button; elsewhere reload is only reachable from the options menu.
		if (LaunchXApplication.CONFIG_IS_TABLET) {
			setupDialogActionBar();
			setupDialogButtonsBar();
		}

		mApplicationsListView = (ListView) findViewById(R.id.application_picker_list);
		mSelectedAppsIds = new ArrayList<Long>();

		// Get selected apps ids (if passed along)
		Intent data = getIntent();
		if (data != null) {
			@SuppressWarnings("unchecked")
			ArrayList<Long> selectedApplicationsIds = (ArrayList<Long>) data.getSerializableExtra(EXTRA_SELECTED_APPLICATIONS_IDS);
			// Without the extra the empty list created above is kept, so the later contains and
			// add calls still work.
			if (selectedApplicationsIds != null) {
				mSelectedAppsIds = selectedApplicationsIds;
			}
			// Also get total number of items (to be able to limit the number of features on a widget)
			mTotalNumberOfItems = data.getIntExtra("LAUNCHX_EXTRA_CURRENT_NUMBER_OF_ITEMS", 0);
		}

		// Read the installed applications from DB:
		InstalledApplicationsDb applicationsDb = new InstalledApplicationsDb(this);
		applicationsDb.open();
		// Wrappers are built while the database is open, and each is pre-selected when its item ID
		// appears in mSelectedAppsIds.
		List<LXApplicationWrapper> applicationsList = LXApplicationWrapper.createWrapperList(applicationsDb.getApplications(),
				mSelectedAppsIds);
		applicationsDb.close();

		// If the list is empty, populate it with the device's installed applications:
		if (applicationsList.isEmpty()) {
			// execute runs onPreExecute right away, but progress updates are posted to the main
			// thread and only run after onCreate returns, by which time mApplicationAdapter below
			// is set.
			loadInstalledApplications();
		}

		mApplicationAdapter = new LXApplicationAdapter(this, R.layout.application_picker_row, applicationsList);
		mApplicationsListView.setAdapter(mApplicationAdapter);
		mApplicationsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// If app ID was -1, paying attention to clicks won't do anything:
				if (id != -1) {
					CheckBox appCheckbox = (CheckBox) view.findViewById(R.id.application_picker_row_checkbox);
					// The row's checkbox is toggled directly; addSelectedApp/removeSelectedApp
					// also set the wrapper flag so a recycled row redraws with the right state.
					appCheckbox.setChecked(!appCheckbox.isChecked()); // Toggled
					if (appCheckbox.isChecked()) {
						// App added; make sure there are no more than the current max number of widget items
						if (mTotalNumberOfItems >= 35) {
							appCheckbox.setChecked(false);
							LXWidgetItemsEditor.showWarningMaxWidgetItems(LXApplicationPicker.this);
						} else {
							mTotalNumberOfItems++;
							addSelectedApp(position);
						}
					} else {
						// App removed; no need to check anything
						mTotalNumberOfItems--;
						removeSelectedApp(position);
					}
				}
			};
		});
	}

	private void setupDialogButtonsBar() {
		// Close button
		findViewById(R.id.dialog_buttons_bar_close_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Close takes the same path as the back key, so the selection is still returned.
				onBackKeyPressed();
			}
		});

		// DONE button isn't needed at this dialog; items get saved automatically (when returning to the widget items editor)
	}

	private void setupDialogActionBar() {

		DialogActionBar dialogActionBar = new DialogActionBar(this);
		dialogActionBar.setTitle("Applications");

		// Reload apps button:
		dialogActionBar.addActionItem(R.drawable.menu_refresh_action_menu,
				"Reload Apps",
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Routes through the menu dispatcher so the toolbar button and the options
						// menu both open the same confirmation dialog.
						onMenuItemSelected(MENU_FORCE_RELOAD);
					}
				});

		dialogActionBar.show();
	}

	/* ************** Menu **************/

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_FORCE_RELOAD, 0, "Force Reload").setIcon(R.drawable.menu_refresh);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		onMenuItemSelected(item.getItemId());
		return true;
	}

	/**
	 * Only MENU_FORCE_RELOAD is handled; any other ID does nothing.
	 */
	private void onMenuItemSelected(int itemId) {
		switch (itemId) {
			case MENU_FORCE_RELOAD:
				forceReload();
				break;
		}
	}

	/**
	 * Reloads all installed apps into database, and removes deleted ones.
	 */
	private void forceReload() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(Html.fromHtml("Your applications list will be now reloaded. Do you want to continue?"
				+ "<br /><br /><b>Hint:</b> use this in case some apps are missing from the list."))
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// A force-reload task keeps existing database IDs, adds only new apps and
						// deletes ones no longer installed.
						new LoadApplicationsTask(true).execute();
					}
				})
				.setNegativeButton("Cancel", null);
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * The current selection goes back with RESULT_OK even if nothing changed, so leaving by back
	 * or close never reports a cancel.
	 */
	private void saveAndFinish() {
		Intent resultIntent = new Intent();
		resultIntent.putExtra(EXTRA_SELECTED_APPLICATIONS_IDS, mSelectedAppsIds);
		setResult(Activity.RESULT_OK, resultIntent);
		finish();
	}

	private void onBackKeyPressed() {
		saveAndFinish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;

		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				onBackKeyPressed();
				handled = true;
				break;
		}

		// Back is consumed here; every other key goes to the default handling.
		return !handled ? super.onKeyDown(keyCode, event) : true;
	}

	private void addSelectedApp(int position) {
		LXApplicationWrapper appWrapper = mApplicationAdapter.getItem(position);
		appWrapper.isSelected = true;
		mSelectedAppsIds.add(appWrapper.lxApp.getItemId());
	}

	private void removeSelectedApp(int position) {
		LXApplicationWrapper appWrapper = mApplicationAdapter.getItem(position);
		appWrapper.isSelected = false;
		// Boxing to Long makes this call remove(Object), deleting the ID value; a plain long would
		// widen badly or pick remove(int) and treat it as an index.
		mSelectedAppsIds.remove(Long.valueOf(appWrapper.lxApp.getItemId()));
	}

	private void loadInstalledApplications() {
		new LoadApplicationsTask().execute();
	}

	/**
	 * Keeps its own reference to the list passed to ArrayAdapter, so getItem, getItemId and
	 * getView read the same backing list that add and remove change.
	 */
	static class LXApplicationAdapter extends ArrayAdapter<LXApplicationWrapper> {

		private final int mLayoutResourceId;
		private final LayoutInflater mLayoutInflater;
		private List<LXApplicationWrapper> mApplicationsList;

		public LXApplicationAdapter(Context context, int layoutResourceId, List<LXApplicationWrapper> applicationsList) {
			super(context, layoutResourceId, applicationsList);
			mLayoutResourceId = layoutResourceId;
			mLayoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mApplicationsList = applicationsList;
		}

		@Override
		public LXApplicationWrapper getItem(int position) {
			return mApplicationsList.get(position);
		}

		@Override
		public void add(LXApplicationWrapper object) {
			super.add(object);
			// Each add re-sorts the whole list by display name, ignoring case ("alpha" before
			// "Beta"), and pushes dummy wrappers to the end.
			sort(new Comparator<LXApplicationWrapper>() {
				public int compare(LXApplicationWrapper app1, LXApplicationWrapper app2) {
					return app1.isDummy ? 1 : app2.isDummy ? -1
							: app1.lxApp.getDisplayName().compareToIgnoreCase(app2.lxApp.getDisplayName());
				};
			});
		}

		@Override
		public boolean isEmpty() {
			return mApplicationsList.isEmpty();
		}

		@Override
		public long getItemId(int position) {
			return mApplicationsList.get(position).isDummy ? -1 : mApplicationsList.get(position).lxApp.getItemId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			// Reuses a recycled row when one is given and inflates a new one only when convertView
			// is null.
			if (convertView == null) {
				view = mLayoutInflater.inflate(mLayoutResourceId, parent, false);
			} else {
				view = convertView;
			}

			LXApplicationWrapper appWrapper = mApplicationsList.get(position);
			ImageView appIconImageView = (ImageView) view.findViewById(R.id.application_picker_row_icon);
			TextView appNameTextView = (TextView) view.findViewById(R.id.application_picker_row_name);
			CheckBox appSelectedCheckbox = (CheckBox) view.findViewById(R.id.application_picker_row_checkbox);

			if (appWrapper.isDummy) {
				// Dummy rows keep their space but are hidden; because a recycled row may be
				// invisible, the other branch sets VISIBLE again.
				view.setVisibility(View.INVISIBLE);
			} else {
				appIconImageView.setImageBitmap(appWrapper.lxApp.getIcon());
				appNameTextView.setText(appWrapper.lxApp.getDisplayName());
				appSelectedCheckbox.setChecked(appWrapper.isSelected);
				view.setVisibility(View.VISIBLE);
			}

			return view;
		}
	}

	/**
	 * Pairs an app with its selection flag; a null app marks the wrapper as a dummy placeholder.
	 */
	static class LXApplicationWrapper {

		protected LXApplication lxApp;
		protected boolean isSelected;
		protected boolean isDummy;

		public LXApplicationWrapper(LXApplication lxApp) {
			this(lxApp, false);
		}

		public LXApplicationWrapper(LXApplication lxApp, boolean isSelected) {
			this.lxApp = lxApp;
			this.isSelected = isSelected;
			if (lxApp == null) {
				this.isDummy = true;
			}
		}

		/**
		 * Equality compares item IDs only, which lets onProgressUpdate remove a listed wrapper by
		 * passing a fresh wrapper built around the deleted app.
		 */
		@Override
		public boolean equals(Object o) {
			boolean equal = false;
			if (o instanceof LXApplicationWrapper) {
				LXApplicationWrapper lxAppWrapper = (LXApplicationWrapper) o;
				if (this.lxApp.getItemId() == lxAppWrapper.lxApp.getItemId()) {
					equal = true;
				}
			}
			return equal;
		}

		/**
		 * Converts a list of LXApplication items to a wrapper list.
		 * 
		 * @param list A list of LXApplication objects
		 * @param selectedIds The ids of the applications that should be marked as selected.
		 * @return A list of wrapper objects.
		 */
		public static List<LXApplicationWrapper> createWrapperList(List<LXApplication> list, List<Long> selectedIds) {
			// Selection is found with List.contains on the ID list, a linear scan per app.
			List<LXApplicationWrapper> wrapperList = new ArrayList<LXApplicationPicker.LXApplicationWrapper>(list.size());
			for (LXApplication lxApp : list) {
				boolean isSelected = false;
				if (selectedIds.contains(lxApp.getItemId())) {
					isSelected = true;
				}
				wrapperList.add(new LXApplicationWrapper(lxApp, isSelected));
			}
			return wrapperList;
		}
	}

	/**
	 * Loads installed packages and puts them into the database.
	 */
	private class LoadApplicationsTask extends AsyncTask<Void, ProgressInfo, Void> {

		private boolean mForceReload;
		/**
		 * Set by the progress dialog's cancel listener on the main thread and checked by the
		 * background loop to stop early.
		 */
		private boolean mCancelled;

		public LoadApplicationsTask() {
			mForceReload = false;
		}

		public LoadApplicationsTask(boolean forceReload) {
			mForceReload = forceReload;
		}

		@Override
		protected Void doInBackground(Void... params) {

			InstalledApplicationsDb applicationsDb = new InstalledApplicationsDb(LXApplicationPicker.this);
			applicationsDb.open();

			// Maps each stored app's identification string to its item ID, so a force reload can
			// tell which installed apps are already stored.
			HashMap<String, Long> packageNamesIdsMap = new HashMap<String, Long>();
			ArrayList<LXApplication> applicationsList = applicationsDb.getApplications();
			if (mForceReload) {
				// List is only needed when force reloading
				for (LXApplication lxApp : applicationsList) {
					packageNamesIdsMap.put(lxApp.getIdentificationString(), lxApp.getItemId());
				}
			}

			HashMap<String, Long> systemPackageNamesIdsMap = new HashMap<String, Long>();
			PackageManager packageManager = getPackageManager();
			Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			// Only activities that answer MAIN with the LAUNCHER category are listed, one
			// ResolveInfo per launchable activity.
			List<ResolveInfo> installedApplications = packageManager.queryIntentActivities(mainIntent, 0);
			int numInstalledApps = installedApplications.size();

			// Loop and add installed applications
			for (int i = 0; i < numInstalledApps && !mCancelled; i++) {
				ResolveInfo resolveInfo = installedApplications.get(i);
				LXApplication lxApp = LXApplication.createFromResolveInfo(resolveInfo, packageManager);
				lxApp.resizePickerIcon();
				boolean appAdded = true;
				boolean appExists = false;
				// Placeholder that is replaced either by the stored ID or by the ID returned from
				// addApplication.
				Long appId = (long) -1; // ID for apps that are already in the database
				if (mForceReload) {
					appId = packageNamesIdsMap.get(lxApp.getIdentificationString());
					// An app already stored keeps its ID and is not re-added to the adapter, since
					// appAdded becomes false.
					if (appId != null) {
						appExists = true;
						appAdded = false;
					}
				}
				if (!appExists) {
					// Without force reload the map is empty, so every found app is inserted as a
					// new row.
					appId = applicationsDb.addApplication(lxApp);
					lxApp.setItemId(appId);
				}
				if (mForceReload) {
					// Save all valid apps to the system package names ids map,
					// so later, the ones we need to delete can be filtered out
					systemPackageNamesIdsMap.put(lxApp.getIdentificationString(), appId);
				}
				// This allows us to display the ProgressDialog:
				publishProgress(new ProgressInfo(i + 1, numInstalledApps, lxApp, appAdded));
			}

			// Example: with A and B stored and A and C installed, C was added above and B is
			// deleted here.
			if (mForceReload) {
				// Delete apps that are no longer installed from the database
				for (LXApplication lxApp : applicationsList) {
					if (!systemPackageNamesIdsMap.containsKey(lxApp.getIdentificationString())) {
						applicationsDb.deleteApplication(lxApp.getItemId());
						// Deletions are reported at full progress with appDeleted set, so
						// onProgressUpdate removes the row instead of adding it.
						publishProgress(new ProgressInfo(numInstalledApps, numInstalledApps, lxApp, false, true));
					}
				}
			}

			// Wiping the table after a cancel leaves the database empty, so the next onCreate
			// starts the first-time load again.
			if (mCancelled) {
				// In case the user has canceled the loading, remove all the applications from the database
				applicationsDb.deleteAllApplications();
			}

			applicationsDb.close();

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Any exception from dismiss is swallowed, for example when the cancel listener has
			// already dismissed the dialog.
			mLoadAppsProgressDialog.setMessage("Done!");
			try {
				mLoadAppsProgressDialog.dismiss();
			} catch (Exception e) {
			}
			if (mCancelled) {
				// If we were canceled, clear the list we've collected so far, and finish the activity
				mApplicationAdapter.clear();
				LXApplicationPicker.this.finish();
			}
		}

		@Override
		protected void onPreExecute() {
			// Closes a dialog left from an earlier task; on the first run the field is still null
			// and the resulting exception is swallowed.
			try {
				mLoadAppsProgressDialog.dismiss();
			} catch (Exception e) {
			}
			mLoadAppsProgressDialog = new ProgressDialog(LXApplicationPicker.this);
			mLoadAppsProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mLoadAppsProgressDialog.setTitle("Loading installed applications..");
			// A force reload cannot be cancelled, so its add-and-delete pass runs to the end; the
			// first load can be cancelled, which then wipes the database.
			if (mForceReload) {
				mLoadAppsProgressDialog.setMessage("Reloading applications..");
				mLoadAppsProgressDialog.setCancelable(false);
			} else {
				mLoadAppsProgressDialog.setMessage("(You will see this dialog only once)");
				mLoadAppsProgressDialog.setCancelable(true);
			}
			mLoadAppsProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					mCancelled = true;
					try {
						mLoadAppsProgressDialog.dismiss();
					} catch (Exception e) {
					}
				}
			});
			// Touching outside the dialog does not cancel it; only the back key can, and only when
			// it is cancelable.
			mLoadAppsProgressDialog.setCanceledOnTouchOutside(false);
			mLoadAppsProgressDialog.show();
		}

		@Override
		protected void onProgressUpdate(ProgressInfo... values) {
			ProgressInfo progressInfo = values[0];
			// Update the progress bar and max:
			mLoadAppsProgressDialog.setProgress(progressInfo.currentStep);
			mLoadAppsProgressDialog.setMax(progressInfo.totalSteps);
			// Add/remove application
			if (progressInfo.appDeleted) {
				// Removal works through the ID-based equals of LXApplicationWrapper.
				mApplicationAdapter.remove(new LXApplicationWrapper(progressInfo.lxApp));
			} else if (progressInfo.appAdded) {
				mApplicationAdapter.add(new LXApplicationWrapper(progressInfo.lxApp));
			}
		}
	}

	/**
	 * Carries one step of the background load to the main thread: progress position, total, the
	 * app concerned, and whether the adapter should add or remove it.
	 */
	private static class ProgressInfo {
		protected int currentStep;
		protected int totalSteps;
		protected LXApplication lxApp;
		protected boolean appAdded;
		protected boolean appDeleted;

		public ProgressInfo(int currentStep, int totalSteps, LXApplication lxApp, boolean appAdded) {
			this.currentStep = currentStep;
			this.totalSteps = totalSteps;
			this.lxApp = lxApp;
			this.appAdded = appAdded;
			this.appDeleted = false;
		}

		public ProgressInfo(int currentStep, int totalSteps, LXApplication lxApp, boolean appAdded, boolean appDeleted) {
			this(currentStep, totalSteps, lxApp, appAdded);
			this.appDeleted = appDeleted;
		}
	}
}
