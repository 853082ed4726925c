/*
 * Base FragmentActivity for the app's screens: it locks portrait orientation on creation, reports
 * start and stop to the tracker from TrackerFactory, and builds dialogs by integer id through
 * CustomDialog.Builder. showCustomDialog and removeCustomDialog go through the platform's managed
 * dialog calls showDialog and removeDialog, and showDialog calls onCreateDialog the first time an
 * id is shown. Ids that onCreateDialog does not build fall through to the superclass. The App type
 * parameter lets getMyApplication return the shared CommonApp instance typed as the subclass's
 * application. Errors while building, showing or removing a dialog are logged instead of thrown.
 */
package com.galravo.UI.Activities;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;

import androidx.fragment.app.FragmentActivity;

import com.galravo.CommonApp;
import com.galravo.Data.Language;
import com.galravo.R;
import com.galravo.Syshelper.GoogleAnalytics.TrackerFactory;
import com.galravo.utils.VayoLog;

import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

public abstract class AbstractActivity<App extends CommonApp> extends FragmentActivity implements IActivity{
    public final String LOG_MODULE_TAG = "ACTIVITY";

    public static final int RESULT_CODE_CUSTOM_CANCELED = 99;

    /**
     * Dialog ids and result codes are separate namespaces, so sharing the value 99 with
     * RESULT_CODE_CUSTOM_CANCELED does not clash.
     */
    public final int DIALOG_TEST_DIALOG = 99;


    /**
     * Ids accepted by showCustomDialog; onCreateDialog builds only 0, 8 and 99, and the rest reach
     * super.onCreateDialog.
     */
    public final int DIALOG_PLEASE_WAIT = 0;
    public final int DIALOG_AIRPLANE_MODE = 1;
    public final int DIALOG_OPERATOR_RESTRICTED = 2;
    public final int DIALOG_IN_ROAMING = 3;
    public final int DIALOG_MOBILE_DATA_DISABLED = 4;
    public final int DIALOG_ABOUT = 5;
    public final int DIALOG_EULA_NOT_APPROVED = 6;
    public final int DIALOG_AUTHENTICATION_FAILURE = 7;
    public final int DIALOG_UNKNOWN_ERROR = 8;
    public final int DIALOG_MOBILE_NOT_REGISTERED = 9;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with activityStop in onStop, so the tracker sees each visible period of this
        // activity.
        TrackerFactory.getInstance(this).activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        TrackerFactory.getInstance(this).activityStop(this);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Stays null for an id with no case, or when a builder call throws, and the final line
        // then defers to the superclass.
        Dialog dlg = null;
        CustomDialog.Builder builder;
        try {
            switch (id) {
                case DIALOG_TEST_DIALOG:
                    builder = new CustomDialog.Builder(id);
                    dlg = builder.setTitleTextViewData(R.string.DIALOG_TITLE_WARNING)
                            .setBodyTextViewData("Test")
                            .setPositiveButtonData(R.string.OK)
                            .setNegativeButtonData(R.string.Cancel)
                            .setNeutralButtonData(R.string.Back)
                            .setTbSaveChangesData("Check box")
                            .setChbCheckListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                }
                            })
                            .build(this);
                    break;
                case DIALOG_PLEASE_WAIT:
                    builder = new CustomDialog.Builder(id);
                    // Built as a non-cancelable indeterminate progress dialog, so it is meant to
                    // be closed from code through removeCustomDialog(DIALOG_PLEASE_WAIT).
                    dlg = builder.setDialogType(CustomDialog.DialogType.PROGRESS_INDETERMINATE)
                            .setCancelable(false)
                            .setBodyTextViewData(R.string.please_wait)
                            .build(this);
                    break;
                case DIALOG_UNKNOWN_ERROR:
                    builder = new CustomDialog.Builder(id);
                    dlg = builder.setDialogType(CustomDialog.DialogType.NDEF)
                            .setTitleTextViewData(R.string.DIALOG_TITLE_CRITICAL_ERROR)
                            .setBodyTextViewData(R.string.DIALOG_MESSAGE_UNKNOWN_ERROR)
                            .build(this);
                    break;
            }
        } catch (Exception e) {
            VayoLog.log(Level.SEVERE, "Unknown critical error", e, LOG_MODULE_TAG);
        }

        // Example: showCustomDialog(DIALOG_ABOUT) passes id 5, which matches no case, so dlg is
        // null and super.onCreateDialog(5) decides the result.
        return dlg != null ? dlg : super.onCreateDialog(id);
    }

    @SuppressWarnings("unchecked")
    public App getMyApplication() {
        // The cast to a type variable is erased, so a wrong application type shows up as a
        // ClassCastException where the caller uses the result, not here.
        return (App) CommonApp.getInstance();
    }

    @Override
    public void updateLanguageConfiguration(Language language) {
        // Changes only the JVM default Locale, built from language.getName(); the Resources
        // configuration is not updated here.
        Locale.setDefault(new Locale(language.getName()));
    }

    /**
     * Moves a parser to the MenuView element of R.layout.menu_view, then installs an inflater
     * factory that builds the listed internal menu view classes with that element's attributes.
     * Returning null for any other view lets normal inflation go on. LayoutInflater accepts only
     * one factory, so this has to run before any other factory is set.
     */
    private void customizeView() {
        final XmlResourceParser xmlResourceParser = getResources().getLayout(R.layout.menu_view);
        try {
            int eventType = xmlResourceParser.getEventType();
            // Stops at the first tag named MenuView or at the end of the document; if no such tag
            // exists, the parser is left at END_DOCUMENT.
            while ((eventType != XmlResourceParser.END_DOCUMENT) && (!"MenuView".equals(xmlResourceParser.getName()))) {
                eventType = xmlResourceParser.next();
            }
        } catch (Exception e) {
            VayoLog.log(Level.SEVERE, "Unable to customize menu", e, LOG_MODULE_TAG);
            return;
        }

        getLayoutInflater().setFactory(new LayoutInflater.Factory() {
            @Override
            public View onCreateView(String viewName, Context context, AttributeSet attributeSet) {
                // getAttributeCount returns -1 when the parser is not on a start tag, so if
                // MenuView was never found, every view falls back to default inflation.
                if (xmlResourceParser.getAttributeCount() != -1) {
                    if ((viewName.equals("com.android.internal.view.menu.IconMenuItemView")) || (viewName.equals("com.android.internal.view.menu.ListMenuItemView")) || (viewName.equals("com.android.internal.view.menu.IconMenuView")) || (viewName.equals("com.android.internal.view.menu.ExpandedMenuView")) || (viewName.equals("com.android.internal.app.AlertController$RecycleListView"))) {
                        try {
                            return LayoutInflater.from(context).createView(viewName, null, xmlResourceParser);
                        } catch (ClassNotFoundException e) {
                            VayoLog.log(Level.SEVERE, "Unable to customize menu", e, LOG_MODULE_TAG);
                        }
                    }
                }

                return null;
            }
        });
    }

    public boolean isApplicationInBackground() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for one task, the top one, and reports background when that task's top activity
        // belongs to another package.
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
        return !taskInfo.get(0).topActivity.getPackageName().equals(getPackageName());
    }

    @Override
    public void exit() {
        finish();
    }

    @Override
    public void showCustomDialog(int dialogId) {
        try {
            // Logged at WARNING without the module tag, so a failed show leaves the screen running
            // without the dialog.
            showDialog(dialogId);
        } catch (Exception e) {
            VayoLog.log(Level.WARNING, "unable to show dialog: " + dialogId, e);
        }
    }

    @Override
    public void removeCustomDialog(int dialogId) {
        try {
            removeDialog(dialogId);
        } catch (Exception e) {
            VayoLog.log(Level.WARNING, "unable to remove dialog: " + dialogId, e);
        }
    }

    @Override
    public String getLogModuleTag() {
        return LOG_MODULE_TAG;
    }
}
