/*
 * Static helpers that show a shared progress dialog, toasts, confirm dialogs and a chooser listing
 * the activities that can handle an intent. The progress dialog lives in one static field shared
 * by all callers: a show creates it only when it is absent, later shows just retitle it, and
 * hideProgressDialog dismisses and clears it so the next show builds a fresh one. Each overload
 * that takes resource ids turns them into strings with the activity's resources and delegates to
 * the String version.
 */
package com.lanvizo.groupbuyer.activities.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvizo.groupbuyer.activities.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DialogUtils {
    /**
     * Null whenever no progress dialog is on screen. It is only touched inside runnables run on
     * the main thread, so show and hide calls take effect in the order they reach that thread.
     */
    private static ProgressDialog _progressDialog;

    public static void showProgressDialog(final Activity activity, final String title, final String message, final DialogInterface.OnCancelListener listener) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Cancelability and the cancel listener are fixed when the dialog is first built,
                // so a second show with a different listener keeps the first listener and changes
                // only the title and message.
                if (_progressDialog == null) {
                    _progressDialog = new ProgressDialog(activity, AlertDialog.THEME_HOLO_LIGHT);
                    _progressDialog.setIndeterminate(true);
                    _progressDialog.setIndeterminateDrawable(activity.getResources().getDrawable(R.drawable.common_spinner_orange));
                    // The back key can dismiss the dialog only when a listener has been supplied
                    // to hear about it.
                    _progressDialog.setCancelable(listener == null ? false : true);
                    _progressDialog.setOnCancelListener(listener);
                    _progressDialog.show();
                }
                _progressDialog.setTitle(title);
                _progressDialog.setMessage(message);
            }
        });
    }

    public static void showProgressDialog(final Activity activity, final int title, final int message, final DialogInterface.OnCancelListener listener) {
        Resources res = activity.getResources();
        showProgressDialog(activity, res.getString(title), res.getString(message), listener);
    }

    /**
     * Like the show methods, this runs on the UI thread, posted when called from another thread,
     * so a show posted earlier runs before it.
     */
    public static void hideProgressDialog() {
        Runnable hide = new Runnable() {
            @Override
            public void run() {
                if (_progressDialog != null) {
                    _progressDialog.dismiss();
                    _progressDialog = null;
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            hide.run();
        } else {
            new Handler(Looper.getMainLooper()).post(hide);
        }
    }

    public static void showToastMessage(final Activity activity, final String toastMessage, final int duration, final int gravity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(activity, toastMessage, duration);
                // Gravity is applied with zero x and y offsets, so for example Gravity.CENTER puts
                // the toast in the middle of the screen.
                toast.setGravity(gravity, 0, 0);
                toast.show();
            }
        });
    }

    public static void showToastMessage(Activity activity, int toastMessage, int duration, int gravity) {
        Resources res = activity.getResources();
        showToastMessage(activity, res.getString(toastMessage), duration, gravity);
    }

    public static void showConfirmDialog(final Activity activity, final String title, final String message, final String confirm, final DialogInterface.OnClickListener listener) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT);
                dialogBuilder.setTitle(title);
                dialogBuilder.setMessage(message);
                // There is only a positive button, and neither the back key nor an outside touch
                // can cancel the dialog, so it closes only through the confirm button, whose
                // listener may be null.
                dialogBuilder.setPositiveButton(confirm, listener);
                dialogBuilder.setCancelable(false);
                AlertDialog dialog = dialogBuilder.create();
                dialog.show();
            }
        });
    }

    public static void showConfirmDialog(final Activity activity, final int title, final int message, final int confirm, final DialogInterface.OnClickListener listener) {
        Resources res = activity.getResources();
        showConfirmDialog(activity, res.getString(title), res.getString(message), res.getString(confirm), listener);
    }

    /**
     * Unlike the other show methods, this builds and shows the dialog on the calling thread, so
     * callers must already be on the UI thread.
     */
    public static void showActivityListDialog(final Activity activity, Intent intent, final String title, final OnActivitySelectListener listener) {
        final PackageManager packageManager = activity.getPackageManager();
        // Flag 0 asks for all matching activities with no extra filtering; an empty result still
        // shows the dialog, with a title and no rows.
        List<ResolveInfo> activityList = packageManager.queryIntentActivities(intent, 0);

        // Sort activity list according to its name
        Collections.sort(activityList, new Comparator<ResolveInfo>() {
            @Override
            public int compare(ResolveInfo lhs, ResolveInfo rhs) {
                // Labels are loaded again on each comparison and compared case-sensitively, so for
                // example "Zebra" sorts before "apple".
                String name1 = lhs.loadLabel(packageManager).toString();
                String name2 = rhs.loadLabel(packageManager).toString();
                return name1.compareTo(name2);
            }
        });

        final ActivityListAdapter activityListAdapter = new ActivityListAdapter(activity, activityList);
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT);
        alertBuilder.setTitle(title);
        alertBuilder.setAdapter(activityListAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The row index maps straight to the position in the sorted list; with a null
                // listener, a tap only closes the dialog.
                ResolveInfo resolveInfo = activityListAdapter.getItem(which);
                if (listener != null) {
                    listener.onActivitySelect(resolveInfo);
                }
            }
        });
        AlertDialog dialog = alertBuilder.create();
        dialog.show();
    }

    public static void showActivityListDialog(Activity activity, Intent intent, int title, final OnActivitySelectListener listener) {
        Resources res = activity.getResources();
        showActivityListDialog(activity, intent, res.getString(title), listener);
    }

    private static class ActivityListAdapter extends ArrayAdapter<ResolveInfo> {
        public ActivityListAdapter(Context context, List<ResolveInfo> list) {
            // Resource id 0 is passed because getView builds every row itself and never uses the
            // adapter's default layout.
            super(context, 0, list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // A recycled row already carries its ViewHolder tag, so inflating and the findViewById
            // lookup happen only for new rows.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.list_row_activity, null);
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.textView = (TextView) view.findViewById(R.id.list_row_activity_text_name);
                view.setTag(viewHolder);
            }

            PackageManager packageManager = getContext().getPackageManager();
            ResolveInfo resolveInfo = getItem(position);
            String activityName = resolveInfo.loadLabel(packageManager).toString();
            Drawable activityIcon = resolveInfo.loadIcon(packageManager);

            ViewHolder viewHolder = (ViewHolder) view.getTag();
            viewHolder.textView.setText(activityName);
            // The activity's icon goes to the left of its label text, sized to the icon's
            // intrinsic bounds.
            viewHolder.textView.setCompoundDrawablesWithIntrinsicBounds(activityIcon, null, null, null);

            return view;
        }

        /**
         * Caches the label view in the row's tag so recycled rows skip the lookup.
         */
        private class ViewHolder {
            public TextView textView;
        }
    }

    public interface OnActivitySelectListener {
        void onActivitySelect(ResolveInfo resolveInfo);
    }
}
