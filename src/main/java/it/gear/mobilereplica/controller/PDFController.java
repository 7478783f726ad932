/*
 * Manages issue PDFs on the device as a single shared instance. It downloads a file from the web
 * service into a folder named after the file, opens it with an empty password and then with a
 * password built from the sku, renders page bitmaps for thumbnails and mail attachments, and
 * searches the page text. It also wraps the app database for issues, notes and bookmarks: most
 * methods open a new MRDBAdapter, run one or a few queries and close it. getAppPdfFolderPath is
 * the common key: the PDF sits inside that folder and its cached page thumbnails sit in its Thumbs
 * subfolder. The search results, thumbnails, note/bookmark list and three callbacks are fields
 * kept between calls for other screens.
 */
package it.gear.mobilereplica.controller;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.Matrix;
import com.radaee.pdf.Page;

import it.gear.mobilereplica.activities.MobileReplicaDialog;
import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.model.MRDBAdapter;
import it.gear.mobilereplica.model.PDFSearchResult;
import it.gear.mobilereplica.model.PageAttachments;
import it.gear.mobilereplica.model.PurchaseInfo;
import it.gear.mobilereplica.tasks.DownloadPdfTask;
import it.gear.mobilereplica.utils.Callbacks;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.mobilereplica.utils.EmailHandler;
import it.gear.mobilereplica.utils.MRConstants;
import it.gear.mobilereplica.utils.Zipper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public final class PDFController{

	/**
	 * Created on the first getInstance call and then reused for the life of the process.
	 */
	private static PDFController instance = null;
	/**
	 * Only stored and returned here; callers fill it.
	 */
	private Bitmap[] thumbs;
	private Vector<PageAttachments> notesBookmarks;
	/**
	 * Replaced by each searchPDF call, which also returns this same vector.
	 */
	private Vector<PDFSearchResult> searchResultsVector;
	private Callbacks.ISearchResultCallback searchResultCallback;
	private Callbacks.IBookmarksNotesCallback bookmarksNotesCallback;
	private Callbacks.ICloseActivityCallback closeActivityCallback;

	private PDFController() {
		// singleton
	}

	public static PDFController getInstance() {

		if (instance == null) {
			instance = new PDFController();
		}

		return instance;
	}

	public Bitmap[] getThumbs() {
		return thumbs;
	}

	public void setThumbs(Bitmap[] thumbs) {
		this.thumbs = thumbs;
	}

	public Vector<PageAttachments> getNotesBookmarks() {
		return notesBookmarks;
	}

	public void setNotesBookmarks(Vector<PageAttachments> notesBookmarks) {
		this.notesBookmarks = notesBookmarks;
	}

	public Vector<PDFSearchResult> getSearchResultsVector() {
		return searchResultsVector;
	}

	public void setSearchResultsVector(Vector<PDFSearchResult> searchResultsVector) {
		this.searchResultsVector = searchResultsVector;
	}

	/**
	 * Verifica se il file pdf è già stato precedentemente scaricato sul dispositivo
	 * @param context			Activity di riferimento
	 * @return 					true se il file esiste ed è integro, false altrimenti
	 */
	public boolean checkPreviewFile(final Context context, final String pdfName, final int pdfSize) {

		// The file sits inside its own folder, e.g. "abc.pdf" gives <app folder>abc/abc.pdf;
		// getAppPdfFolderPath also creates that folder if it is missing, even for a plain check.
		File pdf = new File( getAppPdfFolderPath(context, pdfName) + pdfName );
		if (pdf.exists()) {
			// A file counts as present only when its byte length equals pdfSize, so a partial or
			// differently sized download returns false.
			if (pdf.length() == pdfSize) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Scarica il pdf
	 * @param context
	 * @param pdfUrl		Indirizzo corretto per il download del pdf
	 * @param pdfName		Nome ppdf da salvare
	 * @param pdfSize		Dimensione del pdf in byte
	 * @param task			Task di riferimento per l'aggiornamento della progressbar
	 * @return				Valore di ritorno di tipo stringa (DONE: eseguito correttamente, altrimenti contiene il messaggio di errore o è vuota)
	 */
	public String downloadPDF(final Context context, final String pdfUrl, final String pdfName, final int pdfSize, final DownloadPdfTask task) {

		String result = "";
		InputStream is = null;
		OutputStream fos = null;
		File f = null;
		try {

			// The session key is URL-encoded; when it is empty the path still carries
			// "/sessionKey/" with nothing after it.
			String sessionKeyUrl = "/sessionKey/" + (StringUtils.isEmpty(DataHolder.mSessionKey)? "" : URLEncoder.encode(DataHolder.mSessionKey, "utf-8"));
			is = WebserviceController.getInstance().openHttpConnection( DataHolder.mBaseUrl + (pdfUrl + sessionKeyUrl) + "/platform/android"  );
			// A null stream from openHttpConnection skips everything, and the method returns "".
			if ( is != null ) {
				f = new File( getAppPdfFolderPath(context, pdfName) + pdfName );
				// The target file is opened, which truncates any earlier copy, before the first
				// chunk is checked for an error body.
				fos = new FileOutputStream( f );
				int length = 4096;
				byte[] buffer = new byte[ length ];
				int r = 0;
				// The byte counter is a double so the percentage below is computed in floating
				// point.
				double i = 0;
				int m=0;
				int lastProgress = 0;

				// The loop ends when pdfSize bytes have been counted or when read returns 0 or -1
				// at the end of the stream.
				while ((i < pdfSize) && (r = is.read(buffer)) > 0) {
					// Only the first chunk is inspected: text starting with the not-found message
					// or with "<body" returns "", and a JSON body with a non-zero err_code returns
					// its description.
					if (m++ == 0){
						String resp = new String(buffer).trim();
						//se ho ricevuto un errore, esco e ritorno una stringa vuota
						if (resp.startsWith("Impossibile trovare il file") || resp.startsWith("<body")){
							is.close(); fos.flush(); fos.close();
							return "";
						}

						//se ho ricevuto un json con un possibile errore, esco e ritorno la descrizione dell'errore
						if (resp.startsWith("{")){
							JSONObject jo = new JSONObject(resp.trim());
							if (!jo.isNull("err_code") && (jo.getInt("err_code")!=0)) {
								is.close(); fos.flush(); fos.close();

								// getErrorDescr maps the code to a string resource id; -1 means
								// there is no local text, so the server's err_descr is returned
								// instead.
								int id = Common.getErrorDescr(jo.getInt("err_code"));
								if (id==-1) return jo.getString("err_descr");
								else return context.getString(id);
							}
						}
					}

					i += r;
					// Percentage of the expected size, e.g. pdfSize 10000 after the first 4096
					// bytes gives 40.96, and the progress bar gets 40.
					double pacchettiPdfLetti = (100.0 * i) / pdfSize;
					fos.write(buffer, 0, r);

					// Exactly 100 only when the counted bytes equal pdfSize; a last chunk that
					// overshoots leaves the loop and is reported as DONE below.
					if( pacchettiPdfLetti == 100 ) {

						is.close();
						fos.flush(); fos.close();
						return "DONE";
					}

					if (task != null){
						task.updateProgressbar((int) pacchettiPdfLetti);
					}

					// The notification moves only when progress passes the last reported value by
					// more than 10 points, e.g. 0, then 11, then 22, while the progress bar gets
					// every chunk.
					if ( ((int)pacchettiPdfLetti) > lastProgress + 10 ){
						if (task != null) task.updateNotificationProgress( (int)pacchettiPdfLetti);
						lastProgress = (int)pacchettiPdfLetti;
					}
				}

				is.close();
				fos.flush(); fos.close();
				// a stream that ends before pdfSize bytes is a failed download: its part is not kept
				if (i < pdfSize) {
					f.delete();
					return "";
				}
				// Reached when the count reached or passed pdfSize on the final read.
				return "DONE";

			}
		} catch (Exception e) {
			// Any failure, including a JSON parse error on the first chunk or a write error,
			// closes both streams, deletes the partial file and returns "".
			result = "";
			try {
				if (is != null) is.close();
				if (fos != null) fos.close();
			} catch (IOException ex) { }
			if (f != null) f.delete();
		}

		return result;
	}

	/**
	 * Decripta il file
	 * @param inputFile			Path del file da decriptare
	 * @return					Contenuto decriptato del file
	 */
	public byte[] decryptFile2array(final String inputFile){
		// The result grows with each read by copying into a new array, so the whole file is held
		// in memory; a read failure returns the bytes gathered so far, with no adjustment applied.
		byte[] fileProtetto = new byte[]{}, temp;
		InputStream is = null;

		try {
			is = new BufferedInputStream(new FileInputStream(inputFile));
			// Read buffer of 2,048,000 bytes.
			int BUFFER_SIZE = 2048000;

			int read = 0; 
			byte[] buffer = new byte[BUFFER_SIZE];
			while((read = is.read(buffer,0, BUFFER_SIZE))!=-1){
				temp = new byte[fileProtetto.length + read];

				System.arraycopy(fileProtetto, 0, temp, 0, fileProtetto.length);
				System.arraycopy(buffer, 0, temp, fileProtetto.length, read);

				fileProtetto = temp;
			}

			int offset = 667;
			int cryptStep = 33;
			int modifica = 0;

			// Trace: byte 20009 is reduced by 33, modifica becomes 1, the next index is
			// 20009+668=20677, reduced by 35, then 20677+669=21346, reduced by 37; each gap grows
			// by one and each reduction by two. A file of 20009 bytes or fewer is returned
			// unchanged, and the byte cast wraps the subtraction modulo 256.
			for (int i = 20009; i < fileProtetto.length; i += offset + modifica) {
				fileProtetto[i] = (byte) (fileProtetto[i] - (modifica*2 + cryptStep));
				modifica++;
			}

		} catch (Exception e) {

		} finally { 
			try {
				if(is!=null) is.close();
			} catch (Exception ex){}
			is=null; 
		}
		return fileProtetto;
	}

	/**
	 * Ottiene la thumbnail di una pagina del pdf
	 * 
	 * per ora viene eseguito il metodo getPageThumbnailBitmap e la bitmap restituita convertita in byte array
	 * 
	 * @param context
	 * @param pdfName
	 * @param pageNumber
	 * @param document
	 * @param sku
	 * @param signature
	 * @param only_shop
	 * @return
	 */
	public byte[] getPageThumbnail(final Context context, final String pdfName, final int pageNumber, Document document, final String sku, final String signature, boolean only_shop) {

		// Stays null when rendering or conversion throws.
		byte[] thumbnailByte = null;
		try {
			// pageNumber is 1-based here, as in getPageThumbnailBitmap.
			Bitmap mBitmap = getPageThumbnailBitmap(context, pdfName, pageNumber, document, sku, signature, only_shop);

			thumbnailByte = Common.convertBitmapToByteArray(context, mBitmap);
		}
		catch (Exception e) {

		}

		return thumbnailByte;
	}

	/**
	 * Restituisce la thumbnail di una pagina del pdf sotto forma di oggetto Bitmap
	 * @param context
	 * @param pdfName
	 * @param pageNumber
	 * @param document
	 * @param sku
	 * @param signature
	 * @param only_shop
	 * @return
	 */
	public synchronized Bitmap getPageThumbnailBitmap(final Context context, final String pdfName, final int pageNumber, Document document, final String sku, final String signature, boolean only_shop) {

		// Synchronized on the singleton, like createPageThumbnail, so thumbnail work runs one call
		// at a time.
		Bitmap mBitmap = null;
		boolean closeDoc = false;

		try {
			String pdfPath = getAppPdfFolderPath(context, pdfName);
			// Cached thumbnails are named by the 1-based page number with no extension, e.g. page
			// 3 is Thumbs/3; createPageThumbnail writes the same name from its 0-based index plus
			// one.
			String thumbnailPath = pdfPath + "Thumbs" + File.separator + pageNumber;

			//controllo se sul sd è gia presente la thumbnail oppure devo crearla ex novo
			File folder = new File( pdfPath + "Thumbs" );
			if (!folder.exists()) folder.mkdirs();

			File thumbExists = new File( thumbnailPath );
			// A cached file is decoded directly and no document is opened.
			if (thumbExists.exists()) {
				mBitmap = BitmapFactory.decodeFile(thumbnailPath);
			}
			else {

				// Without a caller's document, a temporary one is created and closed again at the
				// end; Global.Init casts the context to Activity, so any other context ends in the
				// catch and returns null.
				if (document == null) {
					document = new Document();
					Global.Init((Activity) context);
					closeDoc = true;
				}

				// A document the caller has already opened is used as it is.
				if (!document.IsOpened()){
					//se l'apertura senza password fallisce, riprovo con la password ricavata dallo sku
					if (document.Open(pdfPath + File.separator + pdfName, "") == -1){
						if (StringUtils.isNotEmpty(sku)){

							// Only-shop issues derive the password from sku and signature; others
							// derive it from the sku and the package name.
							if (only_shop){

								document.Close();
								String secret = Common.getOnlyShopPassword(context, sku, signature);
								document.Open(pdfPath + File.separator + pdfName, secret);


							} else{

								//metto il separatore come se fosse una mensile
								String monthlySku = sku;
								// An odd-length sku loses its last character, e.g. "ABCDE" becomes
								// "ABCD", while "ABCD" is kept.
								if (sku.length()%2!=0) monthlySku = sku.substring(0, sku.length()-1);

								document.Close();
								String secret = Common.getPdfPassword(monthlySku, context.getPackageName());
								document.Open(pdfPath + File.separator + pdfName, secret);

							}
						}
					}
				}

				// Converts the 1-based page number to the 0-based index that createPageThumbnail
				// expects.
				mBitmap = PDFController.getInstance().createPageThumbnail(context, pageNumber - 1, document, pdfPath + File.separator + "Thumbs");

				if (closeDoc) document.Close();
			}
		}
		catch (Exception e) {
			mBitmap = null;
		}

		return mBitmap;
	}

	/**
	 * Inserisce il fascicolo nel db riferito all'utente
	 * @param context			Activity di riferimento
	 * @param fascicolo			Fascicolo da inserire nel db
	 */
	public synchronized void insertPDFIntoAppDB(final Context context, final Issue fascicolo) {

		//inserisco il fascicolo scaricato nel db
		MRDBAdapter myMrDB = new MRDBAdapter();
		// Nothing is written, neither database nor preferences, when the database cannot be
		// opened.
		if (myMrDB.createOrOpenDB(context) != null) {

			myMrDB.insertIntoFascicoli(fascicolo);
			myMrDB.close();

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// The preference keyed by the issue's sku holds getAsyncKeyData as a decimal string;
			// it is rewritten only when missing or smaller, so the stored value never decreases
			// here.
			String key = prefs.getString( fascicolo.getSku(), null );
			if (( key == null)
					|| (Long.parseLong(key) < fascicolo.getAsyncKeyData())
					){

				Log.w("+++PDFController+++", "Aggiorno preferences" + fascicolo.getAsyncKeyData() + " Sku: " + fascicolo.getSku());

				SharedPreferences.Editor edit = prefs.edit();
				// Remove and put go through the same editor; apply commits them asynchronously.
				edit.remove( fascicolo.getSku() );
				edit.putString( fascicolo.getSku(), String.valueOf(fascicolo.getAsyncKeyData() ) );
				edit.apply();

			}

		}
	}

	public String getIssueSignature(final Context context, final String id) {

		MRDBAdapter myMrDB = new MRDBAdapter();
		// Like the lookups below, returns null when the database cannot be opened, and closes the
		// adapter after the query.
		if (myMrDB.createOrOpenDB(context)==null) return null;

		String signature = myMrDB.getIssueSignature(id);
		myMrDB.close();

		return signature;
	}

	public String getLastIssueHash(final Context context, final String id) {

		MRDBAdapter myMrDB = new MRDBAdapter();
		if (myMrDB.createOrOpenDB(context)==null) return null;

		String lastIssueHash = myMrDB.getLastIssueHash(id);
		myMrDB.close();

		return lastIssueHash;
	}

	/**
	 * Reperisce i fascicoli del primo livello dello scaffale
	 * @param context			Activity di riferimento
	 * @return Fascicoli del primo livello dello scaffale
	 */
	public Issue[] getScaffaleLevel1(final Context context) {

		MRDBAdapter myMrDB = new MRDBAdapter();
		if ( myMrDB.createOrOpenDB( context )==null ) return null;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// LIBRARY_LEVELS defaults to -1 when unset and is passed to the adapter as is.
		int maxScaffaliNum = prefs.getInt("LIBRARY_LEVELS", -1);

		Issue[] filesData = myMrDB.getScaffaleLevel1( maxScaffaliNum );
		myMrDB.close();

		return filesData;
	}

	public Issue[] getFascicoliForCode(final Context context, final String codice) {

		MRDBAdapter myMrDB = new MRDBAdapter();
		if ( myMrDB.createOrOpenDB( context )==null ) return null;

		Issue[] filesData = myMrDB.getFascicoliForCode( codice );
		myMrDB.close();

		return filesData;
	}

	public Issue getIssueInfo(final Context context, final String id) {

		MRDBAdapter myMrDB = new MRDBAdapter();
		if ( myMrDB.createOrOpenDB( context )==null ) return null;

		Issue filesData = myMrDB.getIssueInfo(id);
		myMrDB.close();

		return filesData;
	}

	public String getIssueSku(final Context context, final String id) {

		MRDBAdapter myMrDB = new MRDBAdapter();
		if ( myMrDB.createOrOpenDB( context )==null ) return null;

		String sku = myMrDB.getSku(id);
		myMrDB.close();

		return sku;
	}

	public Issue[] getAllFascicoliNames(final Context context) {
		MRDBAdapter myMrDB = new MRDBAdapter();
		if ( myMrDB.createOrOpenDB( context )==null ) return null;

		Issue[] fileNames = myMrDB.getAllFascicoliNames();
		myMrDB.close();

		return fileNames;
	}

	public void updateFascicolo(final Context context, final String pdfName, final Issue fascicoloData){
		MRDBAdapter myMrDB = new MRDBAdapter();
		if ( myMrDB.createOrOpenDB( context )==null ) {
			// The updates retry the open once after 100 ms and then run the update whatever the
			// second open returns.
			try { Thread.sleep(100); } catch (InterruptedException ex) {  Thread.interrupted();}
			myMrDB.createOrOpenDB( context );
		}

		myMrDB.updateFascicolo(pdfName, fascicoloData);
		myMrDB.close();
	}

	public void updateHasNoteFlag(final Context context, final boolean hasNotes, final String pdfName){

		MRDBAdapter myMrDB = new MRDBAdapter();
		if ( myMrDB.createOrOpenDB( context )==null ) {
			try { Thread.sleep(100); } catch (InterruptedException ex) {  Thread.interrupted();}
			myMrDB.createOrOpenDB( context );
		}

		myMrDB.updateHasNoteFlag(hasNotes, pdfName);
		myMrDB.close();
	}

	public void updateLastOpenedDate(final Context context, final String pdfName, final Date lastOpenedDate){

		MRDBAdapter myMrDB = new MRDBAdapter();
		if ( myMrDB.createOrOpenDB( context )==null ) {
			try { Thread.sleep(100); } catch (InterruptedException ex) {  Thread.interrupted();}
			myMrDB.createOrOpenDB( context );
		}

		myMrDB.updateLastOpenedDate(pdfName, lastOpenedDate);
		myMrDB.close();
	}

	public byte[] getIssueCover(final Context context, final String pdfName) {
		MRDBAdapter myMrDB = new MRDBAdapter();
		if (myMrDB.createOrOpenDB(context)==null) return null;

		byte[] cover = myMrDB.getIssueCover(pdfName);
		myMrDB.close();
		return cover;
	}

	public void saveLastOpenedPage(final Context context, final String pdfName, final int lastOpenedPage){
		MRDBAdapter myMrDB = new MRDBAdapter();
		// When the database cannot be opened the page is silently not saved.
		if (myMrDB.createOrOpenDB( context )!=null){
			myMrDB.saveLastOpenedPage(pdfName, lastOpenedPage);
			myMrDB.close();
		}
	}

	public int getLastOpenedPage(final Context context, final String pdfName){
		MRDBAdapter myMrDB = new MRDBAdapter();
		// -1 tells the caller no page could be read.
		if (myMrDB.createOrOpenDB( context )==null) return -1;

		int p = myMrDB.getLastOpenedPage(pdfName);
		myMrDB.close();
		return p;
	}

	/**
	 * Inserisce una nuova nota nella tabella attachment del db
	 * @param context			Activity di riferimento
	 * @param key				Chiave dell'underground storage relativa alla rivista
	 * @param pageNum			Pagina in cui è inserita la nota
	 * @param note				Nota
	 * @param pdfName			Id del fascicolo
	 * @param PdfTitle			Titolo della rivista
	 * @param PdfNumYear		
	 */
	public void insertNote(final Context context, final String key, final int pageNum, final String note, final String pdfName, final String PdfTitle, final String PdfNumYear, final String category) {

		MRDBAdapter myMrDB = new MRDBAdapter();
		if ( myMrDB.createOrOpenDB( context ) == null ) return;

		// The note is stored under key, while the has-note flag is set on the issue row named
		// pdfName, both in the same database session.
		myMrDB.insertNote(	pageNum,
				note,
				key,
				PdfTitle, PdfNumYear, category);

		myMrDB.updateHasNoteFlag(true, pdfName);

		myMrDB.close();
	}

	/**
	 * Modifica una nota presente nella tabella attachment del db
	 * @param context			Activity di riferimento
	 * @param rowId				Chiave dell'underground storage relativa alla rivista
	 * @param newNote			Nuova nota
	 */
	public void updateNote(final Context context, final String rowId, final int pageIndex, final String newNote) {

		MRDBAdapter myMrDB = new MRDBAdapter();
		if ( myMrDB.createOrOpenDB( context ) != null ) {
			myMrDB.updateNote(pageIndex, newNote, rowId);
			myMrDB.close();
		}
	}

	public String getPageNote(final Context context, final String keyData, final int selectedPage) {

		MRDBAdapter myMrDB = new MRDBAdapter();
		if ( myMrDB.createOrOpenDB( context )==null ) return null;

		//recupera la nota della pagina dal DB
		String pageNote = myMrDB.getPageNote(keyData, selectedPage);
		myMrDB.close();

		return pageNote;

	}

	/**
	 * Cancella la nota dalla tabella attachment del db
	 * @param context			Activity di riferimento
	 * @param keyData			Chiave dell'underground storage relativa alla rivista
	 * @param pageNum			Pagina in cui si trova la nota
	 */
	public void deleteNote(final Context context, final String keyData, final int pageNum, final int value, final String pdfName) {

		MRDBAdapter myMrDB = new MRDBAdapter();
		if ( myMrDB.createOrOpenDB( context ) == null ) return;

		myMrDB.deleteNote(keyData, pageNum);

		boolean hasMoreNotes = true;
		// value comes from the caller; only when it is 0 are the remaining notes counted, so e.g.
		// value 2 keeps the flag without a query.
		if (value==0) hasMoreNotes = myMrDB.countExistingNotes(keyData) != 0;

		// The has-note flag is cleared only when value is 0 and no note remains.
		if ((value==0) && (!hasMoreNotes)){

			myMrDB.updateHasNoteFlag(false, pdfName);
		}

		myMrDB.close();
	}

	/**
	 * Inserisce il segnalibro nella tabella attachment del db
	 * @param context			Activity di riferimento
	 * @param keyData			Chiave dell'underground storage relativa alla rivista
	 * @param pageIndex			Pagina in cui si trova il segnalibro
	 * @param pdfName			
	 * @param PdfTitle
	 * @param PdfNumYear
	 */
	public void insertBookmark(final Context context, final String keyData, final int pageIndex, final String pdfName, final String PdfTitle, final String PdfNumYear, final String category) {

		MRDBAdapter myMrDB = new MRDBAdapter();
		if ( myMrDB.createOrOpenDB( context ) == null ) return;

		myMrDB.insertBookmark(pageIndex, keyData, PdfTitle, PdfNumYear, category);
		// The same has-note flag is set for bookmarks, so it covers notes and bookmarks together.
		myMrDB.updateHasNoteFlag(true, pdfName);

		myMrDB.close();

	}

	/**
	 * Controlla se la pagina corrente contiene un segnalibro
	 * @param context			Activity di riferimento
	 * @return True se la pagina corrente contiene un segnalibro, false altrimenti
	 */
	public boolean doesBookmarkExists(final Context context, final String key, final int pageNum) {
		MRDBAdapter myMrDB = new MRDBAdapter();
		if (myMrDB.createOrOpenDB(context) == null)
			return false;

		// The adapter takes page then key, the reverse of this method's parameters.
		final boolean result = myMrDB.doesBookmarkExists(pageNum, key);
		myMrDB.close();
		return result;
	}

	public int getBookmarksCount(final Context context, final String key) {

		MRDBAdapter myMrDB = new MRDBAdapter();
		// A database that cannot be opened reads as no bookmarks.
		if ( myMrDB.createOrOpenDB( context )==null ) return 0;

		int count = myMrDB.getBookmarksCount(key);
		myMrDB.close();

		return count;

	}

	/**
	 * Cancella un segnalibro presente all'interno della tabella attachment del db
	 * @param context			Activity di riferimento
	 * @param key				Chiave dell'underground storage relativa alla rivista
	 * @param pageNum			Pagina in cui si trova il segnalibro
	 */
	public void deleteBookmark(final Context context, final String key, final int pageNum, final String pdfName) {
		MRDBAdapter myMrDB = new MRDBAdapter();
		if ( myMrDB.createOrOpenDB( context ) == null ) return;

		myMrDB.deleteBookmark(pageNum, key);

		// Unlike deleteNote, the remaining bookmark count is read here after the delete.
		int value = myMrDB.getBookmarksCount(key); 

		boolean hasMoreNotes = true;
		if (value==0) hasMoreNotes = myMrDB.countExistingNotes(key) != 0;

		// The flag is cleared only when neither a bookmark nor a note is left for this key.
		if ((value==0) && (!hasMoreNotes)){
			myMrDB.updateHasNoteFlag(false, pdfName);
		}

		myMrDB.close();
	}

	/**
	 * Recupera tutti i segnalibri e le note del pdf
	 * @param context			Activity di riferimento
	 * @param keyData			Chiave dell'underground storage relativa alla rivista
	 * @return Vettore di tutti i segnalibri e le note del pdf
	 */
	public Vector<PageAttachments> getNotesAndBookmarks(final Context context, final String keyData, final Document document) {

		MRDBAdapter myMrDB = new MRDBAdapter();
		if ( myMrDB.createOrOpenDB( context )==null ) return null;

		Vector<PageAttachments> notesAndBookmarks = myMrDB.getNotesAndBookmarks( keyData );
		// Entries without a stored thumbnail get one rendered now, with keyData used as the file
		// name for the thumbnail folder.
		for (int i=0; (notesAndBookmarks!=null && (i<notesAndBookmarks.size())); i++){

			// sku is passed as null, so a document that is not already open is tried only with the
			// empty password.
			if (notesAndBookmarks.get(i).getThumbnail() == null)
				notesAndBookmarks.get(i).setThumbnail( PDFController.getInstance().getPageThumbnail( context, keyData, notesAndBookmarks.get(i).getPageNum(), document, null, notesAndBookmarks.get(i).getSignature(), notesAndBookmarks.get(i).isOnly_shop() ) );

		}
		// The database stays open while the missing thumbnails are rendered.
		myMrDB.close();

		return notesAndBookmarks;
	}

	public PageAttachments[] getAllNotesAndBookmarks(final Context context) {

		MRDBAdapter myMrDB = new MRDBAdapter();
		if ( myMrDB.createOrOpenDB( context ) == null )
			return null;

		PageAttachments[] notesAndBookmarks = myMrDB.getAllNotesAndBookmarks();


		// Each attachment is filled with number, year, suffix, sku, hash, only-shop flag and
		// signature from its issue, looked up by its pdf name; entries whose issue is not found
		// keep their own values.
		for (int i=0; (notesAndBookmarks!=null && (i<notesAndBookmarks.length)); i++){
			Issue fascicolo = myMrDB.getFascicoloInfo(notesAndBookmarks[i].getPdfName());
			if (fascicolo!=null){
				notesAndBookmarks[i].setNumber(fascicolo.getIssueNumber());
				notesAndBookmarks[i].setYear(fascicolo.getIssueYear());
				notesAndBookmarks[i].setSuffix(fascicolo.getIssueTitleSuffix());
				notesAndBookmarks[i].setSku(fascicolo.getSku());
				notesAndBookmarks[i].setHash(fascicolo.getLastIssueHash());
				notesAndBookmarks[i].setOnly_shop(fascicolo.isOnlyShop());
				notesAndBookmarks[i].setSignature(fascicolo.getSignature());
			}
		}

		myMrDB.close();

		return notesAndBookmarks;
	}

	public String sendByMail(final Context context, final String pdfName, final String pdfTitle, final int pageNum, final Handler mHandler, final String splitKey, final boolean splitOnlyShop, final String pdfId) {

		String result = "";

		try{
			MRDBAdapter myMrDB = new MRDBAdapter();
			// Returns null when the database cannot be opened, "" when nothing is sent or on any
			// exception, and "Done" once the email is started or the confirmation dialog is
			// posted.
			if ( myMrDB.createOrOpenDB( context )==null ) return null;

			String textEmail = "";
			PageAttachments[] attachments = null;
			PageAttachments[] bookmarks = null;

			// pageNum 0 attaches every bookmarked page of the issue; a positive pageNum attaches
			// that page plus its note; a negative one attaches nothing and yields "".
			if (pageNum==0)
			{
				bookmarks = myMrDB.getAllBookmarks( pdfName );

				// A null bookmark list closes the database and returns ""; an empty one leaves
				// attachments null, which also yields "".
				if (bookmarks==null){
					myMrDB.close();
					return result;
				}
				else{
					if (bookmarks.length>0)
					{
						attachments = new PageAttachments[bookmarks.length];

						for( int i = 0; i < bookmarks.length ; i++ ) {

							// Bookmark page numbers are 1-based and the renderer takes a 0-based
							// index; a page that fails to render carries null bytes, where
							// prepareEmailAttachments stops.
							attachments[ i ] = new PageAttachments( bookmarks[ i ].getPageNum(),
									createImageAttachment(context,
											pdfName,
											bookmarks[ i ].getPageNum()-1, splitKey, splitOnlyShop, pdfId) );
						}
					}
				}
			}
			else
			{
				if (pageNum > 0)
				{
					attachments = new PageAttachments[1];

					attachments[0] = new PageAttachments(pageNum, createImageAttachment(context,
							pdfName,
							pageNum-1, splitKey, splitOnlyShop, pdfId));

					textEmail+=myMrDB.getPageNote( pdfName, pageNum ) + "<br>";
				}
			}

			myMrDB.close();

			textEmail += ("<br>") + context.getString(R.string.sent_by_app);
			final String finalEmailText = textEmail;

			// prepareEmailAttachments returns null when external storage is not mounted, otherwise
			// the file paths followed by the total size as its last element.
			List<String> paths = attachments==null ? null : prepareEmailAttachments(attachments , context.getPackageName(), pdfTitle );
			if (paths!=null)
			{
				// The size is parsed and then removed so that only file paths reach the email.
				int attachmentsSize = Integer.parseInt(paths.get(paths.size()-1));

				//tolgo dai path la dimensione dell'allegato, me l'ero messa per calcolarmela
				paths.remove(paths.size()-1);

				// At or above the limit the user is asked first through a dialog posted on
				// mHandler; the email is sent only from the OK button, and cancel has no listener.
				if (attachmentsSize >=MRConstants.EMAIL_ATTACHMENT_SIZE_CHECK_LIMIT) {
					final List<String> finalPaths = paths;
					final View.OnClickListener sendEmailOnClickListener = new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							EmailHandler.sendEmail( context, "", "", pdfTitle, finalEmailText, "message/rfc822", finalPaths );
						}
					};

					mHandler.post( new Runnable() {

						@Override
						public void run() {
							new MobileReplicaDialog( context, context.getString( R.string.send_email_attachments_size_check ), context.getString( R.string.button_ok ), sendEmailOnClickListener, context.getString( R.string.button_cancel ), null ).show();
						}
					});
				}
				else EmailHandler.sendEmail( context, "", "", pdfTitle, finalEmailText, "message/rfc822", paths );

				// Set as soon as the email or the dialog is started, before the user answers the
				// dialog.
				result="Done";
			}
			else
			{
				result="";
			}

		}
		catch( Exception e )
		{
			result="";
		}

		return result;
	}

	public Bitmap createImageAttachmentBitmap(final Context context, final String pdfName, final int pageNum, final float scale, final String splitKey, final boolean splitOnlyShop, final String pdfId){

		Bitmap mBitmap = null;
		try{

			Document doc = new Document();
			// The context must be an Activity; any other type ends in the catch and returns null.
			Global.Init( (Activity)context );

			String url = getAppPdfFolderPath(context, pdfName);

			// The first open uses the folder path plus name; the password retries below add one
			// more separator.
			if (doc.Open(url + pdfName, "")==-1){
				if (StringUtils.isNotEmpty(splitKey)){

					if (splitOnlyShop){
						// For only-shop issues the signature is read from the database by pdfId.
						String signature = PDFController.getInstance().getIssueSignature(context, pdfId);

						doc.Close();

						String secret = Common.getOnlyShopPassword(context, splitKey, signature);
						doc.Open( url+ File.separator +pdfName, secret);

					}
					else{

						//metto il separatore come se fosse una mensile
						String monthlySku = splitKey;
						if (splitKey.length()%2!=0) monthlySku = splitKey.substring(0, splitKey.length()-1);

						doc.Close();
						String secret = Common.getPdfPassword(monthlySku, context.getPackageName());
						doc.Open( url+ File.separator +pdfName, secret);

					}
				}
			}

			// Bitmap size is the page size times scale, e.g. a 600x800 page at 1.5 gives 900x1200.
			mBitmap = Bitmap.createBitmap((int) (doc.GetPageWidth(pageNum) * scale),
					(int) (doc.GetPageHeight(pageNum) * scale), Bitmap.Config.ARGB_8888);
			Page page = doc.GetPage(pageNum);
			// Filling with the background color first gives unpainted areas that color instead of
			// transparency.
			mBitmap.eraseColor(MRConstants.BITMAP_ERASE_COLOR);
			// The matrix scales and flips the y axis, with the page height as offset, so the PDF's
			// bottom-up coordinates land top-down in the bitmap.
			page.RenderToBmp(
					mBitmap,
					new Matrix(scale, -scale, 0, doc
							.GetPageHeight(pageNum) * scale));
			page.Close();
			doc.Close();

		}
		catch (Exception e) {
			// Any failure, such as a wrong password or a page index out of range, returns null.
			mBitmap = null;
		}

		return mBitmap;

	}

	private byte[] createImageAttachment(final Context context, final String pdfName, final int pageNum, 
			final String splitKey, final boolean splitOnlyShop,
			final String pdfId) {
		
		// Mail images are rendered at 1.5 times page size, three times the thumbnail scale.
		final float scale = 1.5f;

		Bitmap mBitmap = createImageAttachmentBitmap(context, pdfName, pageNum, scale, splitKey, splitOnlyShop, pdfId);

		// A failed render gives a null attachment, which prepareEmailAttachments treats as the end
		// of the list.
		if (mBitmap==null) return null;

		return Common.convertBitmapToByteArray(context, mBitmap);
	}

	private List<String> prepareEmailAttachments(final PageAttachments[] images,
			final String packageName, final String pdfTitle ) {

		// Returns null when external storage is not mounted, which sendByMail turns into "".
		if( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) ) {
			final File path = new File( Environment.getExternalStorageDirectory(),
					"Android/data/" + packageName + "/temp" );

			// The temp folder is shared with createBugReport, and each use deletes the files left
			// there by the previous one.
			if( !path.exists() )
				path.mkdirs();
			else {
				final String[] children = path.list();
				for( String element : children) {
					new File( path, element ).delete();
				}
			}

			final List<String> imagePaths = new ArrayList<String>();
			String imgPath;
			File img;
			Bitmap tempImage;
			FileOutputStream out = null;
			int attachmentsSize = 0;

			for( int i = 0; i < images.length; i++ ) {

				//mi fermo alla prima pagina senza thumbnail
				if (images[i].getThumbnail()==null) break;

				// e.g. title "Rivista n.5" and page 12 give "Rivista n-5_12.jpg"; two attachments
				// with the same page number write the same file.
				imgPath = path.getPath() + File.separator + pdfTitle.replace(".","-").replace("/","-") + "_" + images[ i ].getPageNum() + ".jpg";

				try {
					img = new File( imgPath );
					out = new FileOutputStream( img );

					// The stored bytes are decoded and recompressed as JPEG at quality 100.
					tempImage = BitmapFactory.decodeByteArray( images[ i ].getThumbnail(), 0, images[ i ].getThumbnail().length );

					tempImage.compress( Bitmap.CompressFormat.JPEG, 100, out );
					out.flush();
					out.close();
					out = null;

					// Total size is the sum of the written file lengths, kept as an int.
					attachmentsSize += img.length();
					// only an image written whole is attached
					imagePaths.add( imgPath );

				} catch( Exception e ) {
					// A failed image is skipped and the loop goes on with the next one.
					try { if (out != null) out.close(); } catch (IOException ex) { }
				}
			}

			// The size is always appended, even when no image was written, so the list is never
			// empty.
			imagePaths.add(Integer.toString(attachmentsSize));

			return imagePaths;
		}

		return null;
	}

	public void deletePdf(final Context context, final String key, final String pdfId, final String category) {

		// getAppPdfFolderPath creates the folder if it is missing, and removeDirectory then
		// deletes it.
		File pdfDirectory = new File( getAppPdfFolderPath(context, key) );

		// Database rows are removed only when the whole folder was deleted.
		if(removeDirectory( pdfDirectory ))
		{
			MRDBAdapter myMrDB = new MRDBAdapter();

			if ( myMrDB.createOrOpenDB( context )!=null ){

				myMrDB.deleteFromAttachments( key );
				myMrDB.deleteFromFascicoli(pdfId, category);
				myMrDB.close();
			}

		}
	}

	/**
	 * Deletes a directory tree depth first: null gives false, a missing path gives true, and a
	 * regular file gives false.
	 */
	public boolean removeDirectory(final File dir) {
		if (dir == null)
			return false;
		if (!dir.exists())
			return true;
		if (!dir.isDirectory())
			return false;

		String[] list = dir.list();

		if (list != null) {
			for (int i = 0; i < list.length; i++) {
				File entry = new File( dir, list[i] );

				if( entry.isDirectory() ) {
					// The first entry that cannot be removed stops the walk and returns false,
					// leaving the remaining entries in place.
					if (!removeDirectory( entry ))
						return false;
				}
				else {
					if (!entry.delete())
						return false;
				}
			}
		}

		return dir.delete();
	}

	/**
	 *  Cancella i pdf acquistati e tutti i dati relativi ad essi dal db 
	 */
	public void deleteAll(final Context context) {

		//pulisco il db

		MRDBAdapter myMrDB = new MRDBAdapter();
		if ( myMrDB.createOrOpenDB( context )!=null ){

			// Only paid issues are listed; each deletePdf opens its own adapter while this one
			// stays open.
			Issue[] pdfData = myMrDB.getPaidFascicoliNames();
			if (pdfData!=null){
				for( int i = 0; i < pdfData.length; i++ ) {
					deletePdf(context, pdfData[ i ].getPdfFileName(), pdfData[ i ].getId(), pdfData[ i ].getProdCode());
				}
			}

			myMrDB.close();
		}

	}

	/**
	 * Copia dagli asset le mappe cmaps e umaps e crea la cartella dei fonts
	 * @param context			Activity di riferimento
	 */
	public void configureRadaeeLibraryMaps(final Context context) {

		// Copies four asset files into cmaps and umaps folders under the app folder and creates an
		// empty fonts folder.
		AssetManager assetManager = context.getAssets();

		// Creo la cartella external
		String str = Common.getAppFolderPath( context ) + "cmaps";

		File f1 = new File( str );
		if( !f1.exists() ) {
			f1.mkdirs();
		}
		// The copies overwrite on every call, and their boolean results are ignored.
		copyAssets( assetManager, "cmaps1", str + "/cmaps1" );
		copyAssets( assetManager, "cmaps2", str + "/cmaps2" );

		str = Common.getAppFolderPath( context ) + "umaps";

		File f2 = new File( str );
		if( !f2.exists() ) {
			f2.mkdirs();
		}
		copyAssets( assetManager, "umaps1", str + "/umaps1" );
		copyAssets( assetManager, "umaps2", str + "/umaps2" );

		str = Common.getAppFolderPath( context ) + "fonts";
		f2 = new File( str );
		if( !f2.exists() ) {
			f2.mkdirs();
		}
	}

	/**
	 * Builds the per-issue folder from the name without its last extension, e.g. "issue.v2.pdf"
	 * gives "issue.v2", creates it when missing, and returns it with a trailing separator.
	 */
	public String getAppPdfFolderPath(final Context context, final String pdfName) {
		String folder = "";
		if (pdfName.lastIndexOf(".")==-1){
			folder = Common.getAppFolderPath(context) + pdfName;
		}
		else{
			folder = Common.getAppFolderPath(context) + pdfName.substring(0, pdfName.lastIndexOf("."));
		}

		File cartella = new File( folder );
		if( ! cartella.exists() ) {
			cartella.mkdirs();
		}

		return folder + File.separator;
	}

	/**
	 * Returns false on any exception, and the output file may then be left partly written.
	 */
	private boolean copyAssets(final AssetManager assetManager, final String filename, final String outpath) {

		InputStream in = null;
		OutputStream out = null;

		try {
			in = assetManager.open( filename );

			out = new FileOutputStream( outpath );

			int read;
			byte[] buffer = new byte[1024];
			while( (read = in.read( buffer )) > 0 ) {
				out.write( buffer, 0, read );
			}
			in.close();
			out.flush();
			out.close();
			out = null;

		} catch( Exception e ) {
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (IOException ex) { }
			return false;
		}

		return true;
	}

	/**
	 * Effettua la ricerca della query passata come parametro nel file pdf
	 * @param context			Activity di riferimento
	 * @param pdfName			File name del pdf su cui effettuare la ricerca
	 * @param pdf	 			Oggetto pdf
	 * @param query				Query su cui effettuare la ricerca
	 * @param path				Path del pdf su cui effettuare la ricerca
	 */
	public Vector<PDFSearchResult> searchPDF (final Context context, final String pdfName, final Document pdf, final String query, final String path ){

		try{

			// A document that is not already open is tried only with the empty password.
			if( ! pdf.IsOpened() ) pdf.Open(path, "");

			int pagineFile = pdf.GetPageCount();
			// The shared results vector is replaced before the page loop, so earlier results are
			// lost.
			searchResultsVector = new Vector<PDFSearchResult>();
			int finds;
			for( int i = 0; i < pagineFile; i++ )
			{
				Page mPage = pdf.GetPage(i);

				// Loads the page's text objects, called before FindOpen and the Objs character
				// queries below.
				mPage.ObjsStart();
				Page.Finder mFinder = mPage.FindOpen(query, false, false);
				if( mFinder != null ) {
					finds = mFinder.GetCount();
					for( int i2 = 0; i2 < finds; i2++ )
					{
						int char_pos1 = mFinder.GetFirstChar( i2 );

						//aggiungo la frase cercata come elemento del vettore
						PDFSearchResult pdfS = new PDFSearchResult();

						String str = "";

						// The snippet covers 25 characters each side of the match, clamped to the
						// page, e.g. a match at 10 on a 1000-character page gives 0 to 35; both
						// ends are then moved to word boundaries, the end one position further.
						int from = char_pos1 - 25 < 0 ? 0 : char_pos1 - 25;
						int to = char_pos1 + 25 < mPage
								.ObjsGetCharCount() ? char_pos1 + 25
										: mPage.ObjsGetCharCount() - 1;
										from = mPage.ObjsAlignWord( from, -1 );
										to = mPage.ObjsAlignWord( to, 1 ) + 1;

										pdfS.setPageNumber(i + 1);
										// Line breaks become spaces and carriage returns are
										// dropped so the snippet fits on one line.
										str = mPage.ObjsGetString(from, to).replaceAll("\n", " ");
										str = str.replaceAll("\r", "");

										pdfS.setLineSnippet(str);
										// Duplicates are skipped through Vector.contains, which
										// depends on PDFSearchResult's equals.
										if (!searchResultsVector.contains(pdfS)){
											searchResultsVector.addElement(pdfS);
										}
					}
				}
				// The finder and the page are closed on every page, including pages with no
				// matches.
				if (mFinder != null) mFinder.Close();
				mPage.Close();
			}
		}
		catch(Exception e ){
		}

		// null means no match; otherwise the same vector object held in the field is returned.
		return searchResultsVector.size()==0? null : searchResultsVector;
	}

	/**
	 * Gestione della thumbnail di una determinata pagina del pdf
	 * @param context			Activity di riferimento	
	 * @param pageNum			Numero della pagina di cui occorre la thumbnail
	 * @param mDocument			Oggetto pdf
	 * @param thumbsPath		Path della cartella di thumbnail
	 * @return Bitmap della thumbnail della pagina del pdf di cui occorre
	 */
	public synchronized Bitmap createPageThumbnail(final Context context, final int pageNum, final Document mDocument, final String thumbsPath) {

		Bitmap buffer;
		Page page;
		// Thumbnails are half page size in ARGB_4444, e.g. a 600x800 page gives 300x400.
		float scale = 0.5f;

		buffer = Bitmap.createBitmap( (int) (mDocument.GetPageWidth( pageNum ) * scale),
				(int) (mDocument.GetPageHeight( pageNum ) * scale), Bitmap.Config.ARGB_4444 );
		page = mDocument.GetPage( pageNum );
		buffer.eraseColor( MRConstants.BITMAP_ERASE_COLOR );
		page.RenderToBmp( buffer, new Matrix( scale, -scale, 0,
				mDocument.GetPageHeight( pageNum ) * scale ) );
		page.Close();

		try {
			// Saved as JPEG under the 1-based page number, the name getPageThumbnailBitmap looks
			// for; a write failure is only logged and the bitmap is still returned.
			FileOutputStream fileOutputStream = new FileOutputStream( thumbsPath + File.separator + (pageNum + 1) );
			try {
				buffer.compress( Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
			} finally {
				fileOutputStream.close();
			}
		} catch (IOException e)
		{
			e.printStackTrace();
		}

		return buffer;
	}

	/**
	 * Restituisce l'indice di una stringa all'interno di un'array di stringhe
	 * @param arrayToBeSearched		Array su cui effettuare la ricerca
	 * @param strToSearchFor		Stringa da cercare
	 * @return Indice in cui è contenuta la stringa (-1 se non è presente)
	 */
	public int searchInStringArray( final String[] arrayToBeSearched, final String strToSearchFor ) {
		// Returns the first index whose element equals the string; a null element throws
		// NullPointerException.
		for( int i = 0; i < arrayToBeSearched.length; i++ ) {
			if( arrayToBeSearched[i].equals( strToSearchFor ) )
				return i;
		}
		return -1;
	}

	/**
	 * Salva sulla memoria esterna un report zippato per l'invio nelle preferenze
	 * @param context			Activity di riferimento
	 * @return Stringa contenente il path del file, oppure vuota
	 */
	public String createBugReport(final Context context) {

		try{

			// Returns "" when storage is not mounted or when any step throws.
			if( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) ) {

				JSONObject bugReportJson = new JSONObject();
				PageAttachments[] attachments = getAllNotesAndBookmarks(context);
				// Each JSON section is added only when it has entries, except Device_info, which
				// is always present.
				if (attachments!=null && attachments.length>0){

					JSONArray bookmarks = new JSONArray();
					bugReportJson.put("Issues_Pages", bookmarks);

					for (int i=0; i<attachments.length;i++){

						JSONObject bookmark = new JSONObject();
						bookmarks.put(bookmark);
						bookmark.put("issue_page",attachments[i].getPageNum());
						bookmark.put("note",attachments[i].getNote()==null?"": attachments[i].getNote());
						bookmark.put("is_bookmarked",attachments[i].isBookmarked());

						// Modification times are formatted in the device's default time zone and
						// locale.
						SimpleDateFormat curFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
						bookmark.put("modified",curFormater.format(new Date(attachments[i].getModificationDate())));

						bookmark.put("issue_name",attachments[i].getPdfName());

					}
				}

				Issue[] pdfs = getAllFascicoliNames(context);
				if (pdfs!=null && pdfs.length>0){

					JSONArray filesData = new JSONArray(); 
					bugReportJson.put("Issues", filesData);

					for (int j=0; j<pdfs.length;j++){

						JSONObject fileData = new JSONObject();
						filesData.put(fileData);
						fileData.put("id", pdfs[j].getId());
						fileData.put("filename", pdfs[j].getPdfFileName());
						fileData.put("prod_title", pdfs[j].getProdTitle());
						fileData.put("year", pdfs[j].getIssueYear());
						fileData.put("category", pdfs[j].getCategory());

						// Dates are written as whole seconds since the epoch.
						fileData.put("download_timestamp_utc", pdfs[j].getDownloadDate().getTime()/1000);
						fileData.put("publication_timestamp_utc", pdfs[j].getIssueDate().getTime()/1000);

						fileData.put("issue_title", pdfs[j].getIssueTitle());
						fileData.put("last_opened_page", pdfs[j].getLastOpenedPage());
						fileData.put("has_favorites", pdfs[j].isHasNoteOrFav());
						fileData.put("issue_title_suffix", pdfs[j].getIssueTitleSuffix());
						fileData.put("prod_code",pdfs[j].getProdCode());

						// An issue counts as read only with a last-opened date whose year is not
						// 1970, so an epoch-zero date means never opened.
						boolean wasRead = (pdfs[j].getLastOpenedDate()!=null) && (Common.getYearFromDate( pdfs[j].getLastOpenedDate() ) != 1970);
						fileData.put("was_read",wasRead);							
						fileData.put("is_sample",pdfs[j].isFree());
						fileData.put("number",pdfs[j].getIssueNumber());
					}
				}

				// Purchase records, including receipts, come from MobileReplicaController.
				List<PurchaseInfo> purchaseInfoList = MobileReplicaController.getInstance().queryPurchaseInfo(context, false);
				if (purchaseInfoList!=null && purchaseInfoList.size()>0){

					JSONArray purchases = new JSONArray(); 
					bugReportJson.put("Purchases", purchases);

					for (int j=0; j<purchaseInfoList.size();j++){

						JSONObject purchase = new JSONObject();
						purchases.put(purchase);
						purchase.put("product_id", purchaseInfoList.get(j).getProductId());
						purchase.put("receipt", purchaseInfoList.get(j).getPurchaseReceipt());
						purchase.put("active", purchaseInfoList.get(j).isActive());
						purchase.put("syncronized", purchaseInfoList.get(j).isSyncd());
					}
				}

				JSONObject deviceInfo = new JSONObject();
				bugReportJson.put("Device_info", deviceInfo);
				deviceInfo.put("brand", Build.BRAND);
				deviceInfo.put("model", Build.MODEL);
				deviceInfo.put("android_version", Build.VERSION.RELEASE);
				deviceInfo.put("platform", "Google Play");

				NetworkInfo activeNetwork = SettingsController.getNetworkInfo( context );
				final boolean isConnected = (activeNetwork != null) && activeNetwork.isConnected();
				// Wi-Fi is labelled as such, any other connected network as mobile, and no
				// connection gets the localized not-connected text.
				if (isConnected && activeNetwork!=null && activeNetwork.getType()==ConnectivityManager.TYPE_WIFI){
					deviceInfo.put("connection_type", "Wi-Fi");
				}
				else if (isConnected && activeNetwork!=null && activeNetwork.getType()!=ConnectivityManager.TYPE_WIFI){

					deviceInfo.put("connection_type", "Rete Mobile");
				}
				else deviceInfo.put("connection_type", context.getString(R.string.pref_connection_state_not_connected));


				File path = new File( Environment.getExternalStorageDirectory(),
						"Android/data/" + context.getPackageName() + "/temp" );

				// Uses the same temp folder as prepareEmailAttachments and clears its files first.
				if( !path.exists() )
					path.mkdirs();
				else {
					final String[] children = path.list();
					for( String element : children) {
						new File( path, element ).delete();
					}
				}

				//creo il file da zippare
				String txtFilePath = path.getPath() + File.separator + "report.txt";
				File file = new File(txtFilePath);
				FileOutputStream out = new FileOutputStream(file);
				try {
					// JSON text is written with the platform default charset.
					out.write(bugReportJson.toString().getBytes());
					out.flush();
				} finally {
					out.close();
				}
				out = null;

				String filePath = path.getPath() + File.separator + "report.zip";
				// The zip holds only report.txt, and its path is returned.
				Zipper zipper = new Zipper(new String[]{txtFilePath}, filePath);
				zipper.zip();

				return filePath;
			}

		}
		catch(Exception e)
		{

		}

		return "";
	}

	/**
	 * The three callbacks are only stored and returned; nothing in this class invokes them.
	 */
	public Callbacks.ISearchResultCallback getSearchResultCallback() {
		return searchResultCallback;
	}

	public void setSearchResultCallback( Callbacks.ISearchResultCallback searchResultCallback ) {
		this.searchResultCallback = searchResultCallback;
	}

	public Callbacks.IBookmarksNotesCallback getBookmarksNotesCallback() {
		return bookmarksNotesCallback;
	}

	public void setBookmarksNotesCallback( Callbacks.IBookmarksNotesCallback bookmarksNotesCallback ) {
		this.bookmarksNotesCallback = bookmarksNotesCallback;
	}

	public Callbacks.ICloseActivityCallback getCloseActivityCallback() {
		return closeActivityCallback;
	}

	public void setCloseActivityCallback(Callbacks.ICloseActivityCallback closeActivityCallback) {
		this.closeActivityCallback = closeActivityCallback;
	}

	public String[] checkForIssueVersionUpdate(final Context context, final String productCode, final String sku, final String issueHash){

		try{

			// Placeholders in CHECK_HASH are replaced: ^ with the app id, £ with the encoded user,
			// § with the product code, ° with the sku and # with the hash; the device ANDROID_ID
			// is appended.
			String url = DataHolder.mBaseUrl + MRConstants.CHECK_HASH.replace("^", DataHolder.mAppId)
					.replace("£", (StringUtils.isEmpty(DataHolder.mUser)? "": URLEncoder.encode(DataHolder.mUser, "utf-8")))
					.replace("§", productCode)
					.replace("°", sku)
					.replace("#", issueHash) +  android.provider.Settings.Secure.getString(context.getContentResolver(),android.provider.Settings.Secure.ANDROID_ID);

			// URLEncoder encodes spaces as "+", so every "+" in the URL is turned into %20.
			JSONObject jo = WebserviceController.getInstance().callWebService(context, url.replace("+", "%20"), true);

			if (jo==null) return null;

			if (((!jo.isNull("err_code")) && (jo.getInt("err_code")!=0))) return null;

			// Returns download url, cover url, hash and size, with optString giving "" for a
			// missing field; null on an error code, a missing download_url or any exception.
			if (!jo.isNull("download_url")) return new String[]{jo.optString("download_url"), jo.optString("cover_url"), jo.optString("hash"), jo.optString("download_size")};

		}
		catch( Exception e )
		{

		}

		return null;
	}

	public String[] checkForIssueAsyncKeyDataUpdate(final Context context, final String productId){

		try{

			// Sends the device id, the current time in milliseconds and the sku.
			String url = DataHolder.mBaseUrl + "updateSignature/uuid/" + android.provider.Settings.Secure.getString(context.getContentResolver(),android.provider.Settings.Secure.ANDROID_ID)
					+ "/currentDate/" + System.currentTimeMillis()
					+ "/sku/" + productId;

			JSONObject jo = WebserviceController.getInstance().callWebService(context, url.replace("+", "%20"), true);

			if (jo==null) return null;

			if (((!jo.isNull("err_code")) && (jo.getInt("err_code")!=0))) return null;

			// Returns signature and signature_end; null on an error code, a missing signature or
			// any exception.
			if (!jo.isNull("signature")) return new String[]{jo.optString("signature"), jo.optString("signature_end")};
		}
		catch( Exception e )
		{

		}

		return null;
	}

	public void updateIssueVersion(Context context, String id, String newHash, byte[] newCover) {
		MRDBAdapter myMrDB = new MRDBAdapter();
		// Does nothing when the database cannot be opened.
		if ( myMrDB.createOrOpenDB( context ) == null ) return;

		myMrDB.updateIssueVersion(id, newHash, newCover);

		myMrDB.close();

	}	
}
