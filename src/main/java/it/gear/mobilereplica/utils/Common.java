/*
 * Static helpers shared across the app: AES encryption with Base64 wrapping using the class's key
 * bytes, JNCryptor AES-256 decryption for stored shop passwords, bitmap conversion and scaling,
 * and a one-hour file cache in the app files folder. They also cover MD5 hashing and PDF password
 * derivation, screen and view-id utilities, an intent builder for the PDF viewer and a server
 * error-code lookup. The only state is the key array and the atomic view-id counter. Most methods
 * catch their own exceptions and return null, 0 or the input instead of throwing.
 */
package it.gear.mobilereplica.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.Display;
import android.view.View;

import it.gear.mobilereplica.base.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.StringUtils;
import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.CryptorException;
import org.cryptonode.jncryptor.JNCryptor;

public class Common 
{
    /**
     * Log tag used by saveFile.
     */
    private final static String TAG = "_cache_bitmap_";
    /**
     * Age limit checked by isValid: 3600*1000 = 3,600,000 ms.
     */
    private static final int MAX_CACHE_TIME = 3600*1000; // 1 ora in ms
    
    // AES key placeholder
    static byte[] raw = new byte[] { (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
											        (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, 
											        (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
											        (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00 };
    
    /**
     * Returns the Base64 text of the AES ciphertext, or null if the key array is null or any
     * crypto step throws; Cipher.getInstance("AES") takes the provider's default mode and padding,
     * the same call decryptAES makes.
     */
    @SuppressLint("TrulyRandom")
	public static String encryptAES (byte[] value)
    {
        try 
        {
        		if(raw != null)
        		{
        	        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        	        Cipher cipher = Cipher.getInstance("AES");
        	        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        	        byte[] encrypted = cipher.doFinal(value);
        	        String strEncr = Base64.encodeToString(encrypted, Base64.DEFAULT);
        	        return strEncr;
        		}
        }
        catch(Exception e)
        {
        }
        
        return null;
    }
    
    
    /**
     * Inverse of encryptAES: the input bytes are Base64 text, decoded first, then decrypted and
     * read as UTF-8; returns null on a null key or any failure such as bad padding.
     */
    public static String decryptAES (byte [] encrypted)
    {
        try 
        {
        		if(raw != null)
        		{
        	        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        	        Cipher cipher = Cipher.getInstance("AES");
        	        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        	        byte [] decodeStr = Base64.decode(encrypted, Base64.DEFAULT);
        	        byte[] decrypted = cipher.doFinal(decodeStr);
        	        String strDecr = new String(decrypted, Charset.forName("UTF8"));
        	        return strDecr;
        		}
        }
        catch(Exception e)
        {
        }
        
        return null;
    }
    
    
    public static byte[] convertBitmapToByteArray(Context pContext, Bitmap pBitmap)
    {
    	// Falls back to the error cover when no bitmap is given.
    	Bitmap bitmap = pBitmap == null ? BitmapFactory.decodeResource(pContext.getResources(), R.drawable.error_cover) : pBitmap;
    	ByteArrayOutputStream stream = new ByteArrayOutputStream();
    	// PNG is lossless, so the quality value 100 does not change the output.
    	bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
    	return stream.toByteArray();
    }
    
    
    /**
     * Scales to exactly pNewWidth by pNewHeight with separate x and y factors, so the aspect ratio
     * is not kept; for example, 200x100 to 100x100 gives factors 0.5 and 1.0. Returns null for a
     * null or zero-sized source, and the unscaled source if createBitmap throws.
     */
    public static Bitmap scaleBitmap(Bitmap pSourceBitmap, float pNewWidth, float pNewHeight)
    {
    	try 
    	{
    		if(pSourceBitmap == null || pSourceBitmap.getWidth() == 0 || pSourceBitmap.getHeight() == 0)
    			return null;
    		
			int width = pSourceBitmap.getWidth();
			int height = pSourceBitmap.getHeight();
			
			Matrix matrix = new Matrix();
			matrix.postScale(pNewWidth / width, pNewHeight / height);
			
			// recreate the new Bitmap
			Bitmap resizedBitmap = Bitmap.createBitmap(pSourceBitmap, 0, 0, pSourceBitmap.getWidth(), pSourceBitmap.getHeight(), matrix, true); 
			return resizedBitmap;
		} 
    	catch (Exception e) 
		{
		}
    	
    	return pSourceBitmap;
	}
    

    /**
     * Check if the device is a tablet
     */
    public static boolean isTablet(Context context, DisplayMetrics dm)
    {
    	boolean xlarge  = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
          boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
          // Diagonal in inches, the pixel diagonal divided by densityDpi: 1280x800 at 160 dpi
          // gives sqrt(1638400+640000) ≈ 1509.4, divided by 160 ≈ 9.4. Without metrics the size is
          // 0 and only the layout class decides.
          double screenSize = dm == null ? 0 : Math.sqrt((dm.widthPixels * dm.widthPixels) + (dm.heightPixels * dm.heightPixels)) / dm.densityDpi;
          
          // The layout must be large or xlarge, and a measured diagonal must exceed 7 inches, so
          // exactly 7.0 is not a tablet.
          return ((xlarge || large) && (screenSize == 0 || screenSize > 7));
    }
    

    /**
     * Returns the calendar year in the default time zone, or 0 when the date is null and setTime
     * throws.
     */
    public static int getYearFromDate(Date date)
    {
    	int annoCopertina = 0;
    	
    	try 
    	{
    		Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			annoCopertina = cal.get(Calendar.YEAR);
		} 
    	catch (Exception e) 
		{ annoCopertina = 0;}
    	
    	return annoCopertina;
    }
    
    
    /**
     * Hashes the platform-default-charset bytes and formats them as lowercase hex padded to 32
     * digits; a null input returns null, and a failure prints the trace and returns null.
     */
    public static String md5(String input) 
    {
    	if(input != null)
    		try 
    		{
	    	    MessageDigest md = MessageDigest.getInstance("MD5");
	    	    md.update(input.getBytes());
	    	    // 32 digits, leading zeros kept
	    	    input = String.format("%032x", new BigInteger(1, md.digest()));
    		} 
    		catch (Exception e) 
    		{
				e.printStackTrace();
				input = null;
    		}
    		
		return input;
	}
	
    
    /**
     * Starts the viewer through an action string from resources rather than a class, with each
     * argument under a fixed extra key that the viewer reads; NEW_TASK allows a non-Activity
     * context, and a failure to start is only printed.
     */
    public static void goToPdfViewer(Context mContext, String mPdfPath, String title, String code, String sku, String prodTitle, String issueId, int samplePages, int pageToShow, String issueN, String issueY, String issueSuffix, String signature, boolean onlyShop)
    {
    	try 
		{
    		Intent intent = new Intent(mContext.getString(R.string.pdf_viewer_activity_action));
			intent.putExtra("PDFPath", mPdfPath);
			intent.putExtra("MeseAnno", title);
			intent.putExtra("Code", code);
			intent.putExtra("Sku", sku);
			intent.putExtra("Title", prodTitle);
			intent.putExtra("ID", issueId);
			intent.putExtra("SamplePages", samplePages);
			intent.putExtra("PageToShow", pageToShow);
			intent.putExtra("IssueNumber", issueN);
			intent.putExtra("IssueYear", issueY);
			intent.putExtra("IssueTitleSuffix", issueSuffix);
			intent.putExtra("Signature", signature);
			intent.putExtra("OnlyShop", onlyShop);
			
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
		}
		catch (Exception e)
		{
		    e.printStackTrace();
		}
    }
    
    
    /**
     * Maps a server error code to a string resource id, or -1 if unknown.
     */
    public static int getErrorDescr(int iErrorCode)
    {
    	int descr;
    	// Only codes 5, 6, 7, 8, 18 and 53 have local texts; RetrieveIssueDetailsTask shows the
    	// server's err_descr when this returns -1.
    	switch(iErrorCode)
    	{
	    	case 5:
	    		descr = R.string.error_5;
	    		break;
	    		
	    	case 6:
	    		descr = R.string.error_6;
	    		break;
	    		
	    	case 7:
	    		descr = R.string.error_7;
	    		break;
	    		
	    	case 8:
	    		descr = R.string.error_8;
	    		break;
	    		
	    	case 18:
	    		descr = R.string.error_18;
	    		break;
	    		
	    	case 53:
	    		descr = R.string.error_53;
	    		break;
	    		
    		default:
    			descr = -1;
	    }
    	
    	return descr;
    }
    
    
    public static String getAppFolderPath(Context context)
    {
		// The app's internal files folder with a trailing separator; saveFile, loadBitmap and
		// isValid build the same path inline.
		return context.getFilesDir().getAbsolutePath() + File.separator;
    }
    
    
    public static String getDBFolderPath(Context context)
    {
		// Derives the databases folder path by text replacement on the files folder path, with a
		// trailing separator.
		return context.getFilesDir().getAbsolutePath().replace("files", "databases") + File.separator;
    }
    
    
    public static String getPdfPassword(String sku, String packageName)
    {
    	// MD5 of the sku's first half, then the package name, then the sku's last half; with an
    	// odd length the middle character is dropped, e.g. "ABCDE" gives "AB" + package + "DE". A
    	// null sku throws.
    	return Common.md5(StringUtils.left(sku, sku.length()/2) + packageName + StringUtils.right(sku, sku.length()/2));
    }
    
    
    public static void saveFile(Context context, InputStream inputStream, String picName) 
    {
        try 
        {
        		// Overwrites any existing file of that name and copies in 1024-byte chunks; fos is
        		// closed even when a read fails, while inputStream is left for the caller to
        		// close.
        		FileOutputStream fos = new FileOutputStream(context.getFilesDir().getAbsolutePath()+File.separator+picName);
                try {
                    byte[] buffer = new byte[1024];
                    int len = 0;
                    while ((len = inputStream.read(buffer)) != -1) 
                        fos.write(buffer, 0, len);
                    fos.flush();
                } finally {
                    fos.close();
                }
        } 
        catch (FileNotFoundException e) 
        {
            Log.d(TAG, "file not found");
            e.printStackTrace();
        }
        catch (IOException e) 
        {
            Log.d(TAG, "io exception");
            e.printStackTrace();
        }
    }
    
    
    public static Bitmap loadBitmap(Context context, String picName)
    {
            Bitmap bitmap = null;
            try 
            {
            		String photoPath = context.getFilesDir().getAbsolutePath()+File.separator+picName;
            		
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Requests 2 bytes per pixel instead of 4; decodeFile returns null when the file
                // is missing or cannot be decoded.
                options.inPreferredConfig = Bitmap.Config.ARGB_4444;
                bitmap = BitmapFactory.decodeFile(photoPath, options);
            }
            catch(Exception e)
            {
                    e.printStackTrace();
            }
        return bitmap;
    }
    
    
    /**
     * Verifica che la immagine sia recente ed esistente
     */
    public static boolean isValid(Context context, String picName)
    {
            String filePath = context.getFilesDir().getAbsolutePath()+File.separator+picName;
            File f = new File(filePath);
            // For example, a file written 59 minutes ago is valid and one written 61 minutes ago
            // is not; a missing file is never valid.
            return f.exists() && System.currentTimeMillis() - f.lastModified() < MAX_CACHE_TIME;//1h
    }
    
    
    public static int getScreenHeight(Activity act)
    {
 		Display display = act.getWindowManager().getDefaultDisplay();
 		int h = 0;
 		
 		// Point-based getSize from API 13 on; older releases use the deprecated getHeight.
 		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
 		{
 			Point size = new Point();
 			display.getSize(size);
 			h = size.y;
 		}
 		else
 			h = display.getHeight();
 		
 		return h;
    }
    
    
    /**
     * Counter for generateViewId before API 17; it starts at 1, so 0 is never handed out.
     */
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);
    
    public static int generateViewId() 
    {
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) 
    	{
    		int value;
    		// Compare-and-set loop: it reads the value, computes the next one wrapping from
    		// 0x00FFFFFF back to 1, and retries if another thread moved the counter meanwhile, so
    		// concurrent callers get distinct ids in 1..0x00FFFFFF until the counter wraps.
    		do 
    		{
    			value = sNextGeneratedId.get();
    			int newValue = value + 1;
    			if (newValue > 0x00FFFFFF) 
    				newValue = 1; // Roll over to 1, not 0.
    			if (sNextGeneratedId.compareAndSet(value, newValue)) 
    				return value;
			} 
    		while (true);
    	}
    	
    	// From API 17 the platform generator is used and the local counter is not touched.
    	return View.generateViewId();
    }
    
    
    /**
     * Decrypts JNCryptor-format data with a password-derived key and returns the UTF-8 text, or
     * null after printing the trace on a cryptor error; a null password throws.
     */
    public static String decryptAES256(byte [] hash, String password)
    {
    		JNCryptor cryptor = new AES256JNCryptor();
    		String cleartext = null;
    		try 
    		{
				byte [] ciphertextDec = cryptor.decryptData(hash, password.toCharArray());
				cleartext = new String(ciphertextDec, "UTF-8");
			} 
    		catch (CryptorException e) 
    		{
				e.printStackTrace();
			} 
    		catch (UnsupportedEncodingException e) 
    		{
				e.printStackTrace();
			}
    		
    		return cleartext;
    }
    
    
    public static String getOnlyShopPassword(Context pContext, String pSku, String pHash)
    {
    	String decryptedPass = null;
        
        if(pHash != null)
        {
    		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(pContext);
			//Individuo la password
    		String pwdData = sharedPref.getString(pSku, null);
			byte[] sigData = Base64.decode(pHash, Base64.DEFAULT);
            // The decryption password is the preference value stored under the sku followed by the
            // device's ANDROID_ID; a missing preference makes the prefix the literal text "null"
            // through string concatenation.
            decryptedPass = Common.decryptAES256(sigData, pwdData + Settings.Secure.getString(pContext.getContentResolver(), Settings.Secure.ANDROID_ID));
        }
    	return decryptedPass;
    }
    
    
    /**
     * Check a text matches an email address pattern.
     */
    public static boolean isEmailValid(CharSequence target) {
    	// The whole text must match the pattern, not just a substring; a null target throws.
    	return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }
}
