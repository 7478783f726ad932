/*
 * Sends content to social apps from a calling screen. The Facebook path builds an Open Graph share
 * and shows the SDK's share dialog, and reports errors through the given callback manager. The
 * Twitter and LinkedIn paths go through share(), which may write the bitmap to a file and then
 * start the first installed activity whose package or class name contains the target package name.
 * When the target can't be reached, an alert is shown whose template has § replaced by the app's
 * display name.
 */
package it.gear.mobilereplica.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareOpenGraphAction;
import com.facebook.share.model.ShareOpenGraphContent;
import com.facebook.share.model.ShareOpenGraphObject;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.widget.ShareDialog;

import it.gear.mobilereplica.activities.MobileReplicaDialog;
import it.gear.mobilereplica.base.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Handler class to handle share through different social media
 */
public final class ShareHandler {

	/**
	 * Function to share a content through facebook framework
	 * 
	 * @param mContext
	 *            the current Activity
	 * @param mFBCallback
	 *            Callback manager to handle notification of the share dialog
	 * @param action
	 *            Open Graph object type and property name
	 * @param actionType
	 *            Open Graph action type
	 * @param title
	 *            Title of the content
	 * @param link
	 *            Link of the content
	 * @param image
	 *            Image of the content
	 */
	@SuppressWarnings("deprecation")
	public static void shareViaFacebook(final Activity mContext,
			CallbackManager mFBCallback, String action, String actionType,
			String title, String link, Bitmap image) {
		try {
			ShareDialog shareDialog = new ShareDialog(mContext);
			
			 // Results reach this callback only through mFBCallback, so the calling activity must
			 // pass its activity results on to that manager; success and cancel are ignored, and
			 // errors are logged and shown in a dialog.
			 shareDialog.registerCallback(mFBCallback,
					 new FacebookCallback<Sharer.Result>() {
                         @Override
                         public void onSuccess(Sharer.Result result) {
                         }

                         @Override
                         public void onCancel() {
                         }

                         @Override
                         public void onError(FacebookException error) {
                        	 Log.e("---Facebook---","error + " + error.getMessage());
                    		 new MobileReplicaDialog(mContext, String.format("Error: %s", error.getMessage())).show();
                         }
					 });
				
			// Checks whether the dialog can present Open Graph content; if not, the user gets the
			// app-not-found alert instead of a share.
			if (ShareDialog.canShow(ShareOpenGraphContent.class)) {
				SharePhoto photo = new SharePhoto.Builder().setBitmap(image).build();
				// The value of action is used three times, as the object's og:type, as the
				// property name the object is stored under in the action, and as the preview
				// property name, so all three always agree.
				ShareOpenGraphObject object = new ShareOpenGraphObject.Builder()
				.putString("og:type", action)
				.putString("og:title", title)
				.putPhoto("og:image", photo)
				.putString("og:url", link).build();
				
				ShareOpenGraphAction graphAction = new ShareOpenGraphAction.Builder()
				.setActionType(actionType)
				.putObject(action, object).build();
				
				ShareOpenGraphContent content = new ShareOpenGraphContent.Builder()
					.setPreviewPropertyName(action)
					.setAction(graphAction).build();
				
				shareDialog.show(content);
				
		
			} else {
				String errorMessage = mContext.getString(
						R.string.share_failed_app_not_found).replace("§",
						mContext.getString(R.string.share_facebook));
				showAlert(mContext, errorMessage);
			}
		} catch (Exception e) {
			// Any failure while building or showing the share is only printed, and the user sees
			// nothing.
			e.printStackTrace();
		}
	}

	/**
	 * Shows the Twitter-named alert when share() returns false.
	 */
	public static void shareViaTwitter(Context mContext, String text, Bitmap image) {
		if (!share(mContext, "com.twitter.android", text, image)) {
			String errorMessage = mContext
					.getString(R.string.share_failed_app_not_found).replace(
							"§", mContext.getString(R.string.share_twitter));
			showAlert(mContext, errorMessage);
		}
	}

	/**
	 * Same flow as Twitter, but matching the LinkedIn package name.
	 */
	public static void shareViaLinkedin(Context mContext, String text, Bitmap image) {
		if (!share(mContext, "com.linkedin.android", text, image)) {
			String errorMessage = mContext
					.getString(R.string.share_failed_app_not_found).replace(
							"§", mContext.getString(R.string.share_linkedin));
			showAlert(mContext, errorMessage);
		}

	}

	/**
	 * Returns true only after an activity has been started; the text is sent in every case, and
	 * the image only when one is given.
	 */
	private static boolean share(Context mContext, String nameApp, String text, Bitmap image) {
		try {
			String tempFull = null;
			
			if (image != null) {
				String tempPath = Environment.getExternalStorageDirectory()
						.getAbsolutePath()
						+ File.separator
						+ mContext.getPackageName();
				File fileDir = new File(tempPath);
				if (!fileDir.exists())
					fileDir.mkdirs();
				// Uses one fixed file name in a folder named after this app's package, so each
				// share overwrites the previous image.
				File file = new File(fileDir, "temp");
				FileOutputStream fOut = new FileOutputStream(file);
				try {
					image.compress(Bitmap.CompressFormat.PNG, 100, fOut);
					fOut.flush();
				} finally {
					fOut.close();
				}
				tempFull = file.getAbsolutePath();
			}

			// This generic send intent is only used to list candidate activities; a fresh intent
			// is built for the one that is started.
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("image/jpeg");

			PackageManager packageManager = mContext.getPackageManager();
			List<ResolveInfo> resolvedInfoList = packageManager
					.queryIntentActivities(sharingIntent,
							PackageManager.MATCH_DEFAULT_ONLY);

			if (!resolvedInfoList.isEmpty()) {
				for (ResolveInfo resolveInfo : resolvedInfoList) {
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("image/jpeg");
					String packName = resolveInfo.activityInfo.packageName;
					String className = resolveInfo.activityInfo.name;
					// Substring match on lower-cased names, e.g. "com.twitter.android" matches a
					// package of the same name; the first match in the list returned wins.
					if (packName.toLowerCase().contains(nameApp)
							|| className.toLowerCase().contains(nameApp)) {
						shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						if (tempFull != null) {
							Uri uri = Uri.fromFile(new File(tempFull));
							shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
						}
						// Limits the intent to the matched package rather than naming the exact
						// class.
						shareIntent.setPackage(packName);
						mContext.startActivity(shareIntent);
						return true;
					}
				}
			}
		} catch (Exception e) {
			e.getMessage();
		}
		// Reached when nothing matched or an exception was caught, e.g. the image file could not
		// be written.
		return false;
	}

	/**
	 * Function to show alert dialog
	 * 
	 * @param message
	 */
	private static void showAlert(final Context mContext, final String message) {
		// The OK button has no listener, so it only closes the dialog.
		new AlertDialog.Builder(mContext)
				.setTitle(R.string.dialog_title)
				.setMessage(message)
				.setPositiveButton(R.string.button_ok,
						null).show();
	}
}
