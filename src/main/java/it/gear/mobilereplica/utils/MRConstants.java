package it.gear.mobilereplica.utils;

/**
 * This class has all the constants of all the format
 */
public class MRConstants {

	/**
	 * Basic tag to access log information
	 */
	public static final String TAG = "MobileReplica";
	public static final String REMOTE_LOGGER_URL = "http://logger.example/trace/index.php";
	// the url where the logs are sent remotely


	/*
	Custom configuration Constants
	 */
	public static String EDICOLA_LEVEL_1 = "productList/app_id/^/user/\u00a3/sessionKey/\u00a7/platform/android";
	public static String LOGIN_VERIFY = "login/user/\u00a3/pwd/\u00a7/platform/android/baseurl/";
	public static String BASE_LOGIN_VERIFY = "https://dev.example/login/login.php?user=\u00a3&pwd=\u00a7&baseurl=";


	public static String CHECK_HASH = "checkHash/user/\u00a3/app_id/^/prod_code/\u00a7/sku/\u00b0/hash/#/deviceId/";
	public static final String ACTIVATION_URL = "http://activation.example/attivazioniApp/?key=\u00a7&appname=";

	/**
	 * Min number of lines of notes edit text view
	 */
	public static int NOTE_EDIT_TEXT_MIN_LINES = 3;

	/**
	 * Request code of start activity for note creation
	 */
	public static int NOTE_ACTIVITY_REQUEST_CODE = 2105;
	
	public static final String SEARCH_RESULT_ACTION = "SEARCH_RESULT_ACTION";
	public static final String CLOSE_SCREEN_ACTION = "CLOSE_ACTIVITY";
	public static final String DOWNLOAD_FINISHED_RECEIVER_ACTION = "it.gear.mobilereplica.DOWNLOAD_FINISHED";
	public static final String BOOKMARKS_AND_NOTES_ACTION = "BOOKMARKS_AND_NOTES_ACTION";
	
	public static final int TOAST_TIME_OUT_3 = 3000;
	public static final int TOAST_TIME_OUT_4 = 4000;
	public static int TOC_ACTIVITY_REQUEST_CODE = 15986;
	public static final int MODIFY_FINISH_MENU_ITEM = 210584;

	
	/**
	 * module to specify type of dialog
	 */
	public static final int DIALOG_STANDARD = 1;
	public static final int DIALOG_WITH_ONE_BUTTON = 2;
	public static final int DIALOG_WITH_TWO_BUTTON = 3;
	
	/**
	 * module related to social sharing targets and connection results
	 */
	// module for facebook share
	public static final int SHARE_VIA_FACEBOOK = 1;

	// module for twitter share
	public static final int SHARE_VIA_TWITTER = 2;

	// module for linkedin share
	public static final int SHARE_VIA_LINKEDIN = 3;

	// no share action
	public static final int DO_NOTHING = 4;

	public static final int CONNECTION_TIME_OUT = 2000;

	public static final int CONNECTED_SUCCESSFULLY = 1;

	public static final int NOT_AUTHORIZED = 2;

	public static final int NO_CONNECTION = 3;
	/**
	 * Module related to orders for issues
	 */
	public static final int ORDER_BY_CATEGORY = 4;

	public static final int ORDER_BY_DATE = 5;

	public static final int ORDER_BY_TITLE = 6;
	
	/**
	 * Module related to Fonts
	 */
	public static final int PHONE_FONT_SIZE = 12;
	
	public static final int TABLET_FONT_SIZE = 18;
	
	public static final int TABLET_LARGE_FONT_SIZE = 24;
	
	/**
	 * Module related to Start Auto Download of books
	 */
	public static final int DOWNLOAD_BOOK = 1;
	
	public static final int DOWNLOAD_PREVIEW = 2;
	
	public static final int DOWNLOAD_LEVEL_2 = 3;
	
	/**
	 * Module related to Back Presses on different screens
	 */
	public static final int BACK_BUTTON_PRESS_INTERVAL = 4000;

	public static final int SPLASH_SCREEN_TIME_OUT = 2000;
	
	public static final String MANUFACTURER_SAMSUNG = "samsung";
	public static final String MODEL_SAMSUNG_S6 = "|SM-G920F|SM-G920I|SM-G920X|SAMSUNG-SM-G920AZ|SAMSUNG-SM-G920A|SM-G920W8|SM-G9200|SM-G9208|SM-G9209|SM-G920K|SM-G920L|SM-G920T1|SM-G920S|SM-G920P|SM-G920T|SM-G920R4|SM-G920V|SCV31|SM-G925F|SM-G925I|SM-G925X|SAMSUNG-SM-G925A|SM-G925W8|SM-G9250|SM-G925K|SM-G925L|SM-G925S|SM-G925P|SM-G925T|SM-G925R4|SM-G925V|";
	
	/**
	 * Module related to purchase verification constants
	 */
	 public static final String TYPE_INAPP_NON_CONSUMABLE ="inapp_non_consumable";
	 public static final String TYPE_INAPP_SUBS ="inapp_subscription";
	 public static final String TYPE_NON_CONSUMABLE ="non_consumable";
	 public static final String TYPE_SUBS ="subscription";
	 
	/**
	 * Module related to request codes
	 */
	 public static final int PURCHASE_PRODUCT_REQUEST_CODE = 1245975;
	 public static final int SUBSCRIPTION_REQUEST_CODE = 11111;
	 

	 public static final String STATUS_ACTIVE ="active";

	 
	 /*
	 Conditions for Email Attachments check
	 */
	 public static final int EMAIL_ATTACHMENT_SIZE_CHECK_LIMIT = 512000;

	 /*
	 Conditions for Bitmap erase
	 */
	 public static final int BITMAP_ERASE_COLOR = android.graphics.Color.WHITE;
	public static final int BYTE_LIMIT = 5242880;
	public static final int THUMBNAIL_HEIGHT = 226;
	public static final int THUMBNAIL_WIDTH = 164;
}
