package it.gear.mobilereplica.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;

import com.afollestad.materialdialogs.MaterialDialog;

import it.gear.mobilereplica.base.R;

/**
 * This class has dialog and WebView helpers used by the social features,
 * plus a connectivity check.
 */
public class SocialHandler {

	/**
	 * MaterialDialog variable
	 */
	public MaterialDialog materialDialog;

	/**
	 * Web view to handle html pages in Zoom view
	 */
	private WebView webView;

	public String mTitle,mLink,mWidth,mHeight;

	/**
	 * this boolean variable is true then load the web url mLink else mLink is a html String
	 */
	public boolean isUrl;

	public SocialHandler(){

	}

	/**
	 * Used in case of only webView, not for the share
	 * @param title
	 * @param weblink
	 * @param width
	 * @param height
	 * @param loadOnlineVersion
	 */
	public SocialHandler(String title, String weblink, String width,
			String height, boolean loadOnlineVersion){

		mTitle = title;
		mLink = weblink;
		mWidth = width;
		mHeight = height;
		isUrl = loadOnlineVersion;
	}

	public void initDialog(Context mContext){
		initMaterialDialog(mContext);

		webView = (WebView)materialDialog.findViewById(R.id.webview);

		initWebView();

		WindowManager wm = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);

		Display display = wm.getDefaultDisplay();

		int height = display.getHeight();
		int width = display.getWidth();

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(materialDialog.getWindow().getAttributes());
		lp.width = width-128;
		lp.height = height-128;
		materialDialog.getWindow().setAttributes(lp);
	}

	public void closeDialog(){
		if (materialDialog != null && materialDialog.isShowing())
			materialDialog.dismiss();
	}

	public boolean isShowing(){
		return (materialDialog != null) ? materialDialog.isShowing(): false;
	}

	/**
	 * Function to Initialize Web View and load the url or html content.
	 */
	public void initWebView() {
		webView.getSettings().setJavaScriptEnabled(true);
		String html = mLink.replace("§",mHeight);

		if(isUrl)
			webView.loadUrl(mLink);
		else 
			webView.loadData(html, "text/html", "UTF-8");
	}

	public void initAlertDialog(final Context mContext, final String message) {
		MaterialDialog.Builder builder = new MaterialDialog.Builder(mContext);
		builder.title(R.string.dialog_title);

		builder.content(message);

		builder.negativeText(R.string.drawer_close);
		builder.callback(new MaterialDialog.ButtonCallback() {
			@Override
			public void onNegative(MaterialDialog dialog) {
				super.onNegative(dialog);
			}
		});

		materialDialog = builder.build();
		materialDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});

		materialDialog.show();
		materialDialog.setCanceledOnTouchOutside(true);
	}

	/**
	 * Function to initialize and show the MaterialDialog holding the web view
	 * 
	 * @param mContext
	 *            the current option context
	 */
	public void initMaterialDialog(Context mContext) {
		MaterialDialog.Builder builder = new MaterialDialog.Builder(mContext);
		builder.title(mTitle);

		builder.customView(R.layout.custom_alert_webview,false);

		materialDialog = builder.build();

		materialDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});

		materialDialog.show();
		materialDialog.setCanceledOnTouchOutside(true);
	}

	/**
	 * Function to return boolean value for whether the app now has internet
	 * connectivity or not
	 * 
	 * @param context
	 *            the current option context
	 * @return boolean value depending on whether the app now has internet
	 *         connectivity or not
	 */
	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni != null && ni.isConnected()) {
			return true;
		} else {
			return false;
		}
	}

}
