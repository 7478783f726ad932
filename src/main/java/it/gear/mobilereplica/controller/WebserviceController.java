package it.gear.mobilereplica.controller;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Calls the backend: every call is a GET of a URL built by the controllers.
 */
public class WebserviceController {

	private static WebserviceController instance = null;

	private static final int TIME_OUT = 15000;

	private WebserviceController() {}

	public static WebserviceController getInstance() {
		if (instance == null) {
			instance = new WebserviceController();
		}
		return instance;
	}

	/**
	 * GETs the URL and parses the answer as a JSON object. Returns null when the device is offline
	 * (if asked to check), on any connection or HTTP error, or when the answer is not JSON.
	 */
	public JSONObject callWebService(Context context, String url, boolean checkConnection) {
		if (checkConnection && !SettingsController.isOnline(context)) {
			return null;
		}
		try {
			InputStream in = openHttpConnection(url);
			if (in == null) {
				return null;
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				body.write(buffer, 0, read);
			}
			in.close();
			return new JSONObject(body.toString("UTF-8").trim());
		} catch (Exception e) {
			Log.w("WebserviceController", "call failed: " + url + " " + e);
			return null;
		}
	}

	/**
	 * The body of the answer as a stream, or null when the call fails.
	 */
	public InputStream returnInStream(String url) {
		return openHttpConnection(url);
	}

	/**
	 * Opens a GET connection and returns its body, or null when the answer is not 200 OK.
	 */
	public InputStream openHttpConnection(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIME_OUT);
			connection.setReadTimeout(TIME_OUT);
			connection.setRequestMethod("GET");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				connection.disconnect();
				return null;
			}
			return connection.getInputStream();
		} catch (IOException e) {
			Log.w("WebserviceController", "connection failed: " + url + " " + e);
			return null;
		}
	}
}
