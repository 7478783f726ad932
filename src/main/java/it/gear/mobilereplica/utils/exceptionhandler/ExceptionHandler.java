/*
 * Keeps crash reports on disk between runs. register starts a background thread that posts each
 * saved trace file and deletes those the server answers with 200. It then installs a default
 * uncaught-exception handler that writes the new crash to a timestamped file before passing it on
 * to the handler that was there before. Both paths share the stacktraces folder under the app's
 * files directory and the app version read at register time. A trace is therefore sent only by a
 * later register, since the crashing run just writes it.
 */
package it.gear.mobilereplica.utils.exceptionhandler;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;

/**
 * Crash traces: a crash's stack trace is saved in the app's files, and the traces saved by
 * earlier crashes are posted to the trace URL at the next register, then deleted.
 */
public class ExceptionHandler {

	private static final String TRACES_FOLDER = "stacktraces";

	public static void register(final Context context, final String url) {
		final File folder = new File(context.getFilesDir(), TRACES_FOLDER);
		// Stays empty when the package info can't be found, so saved traces and posts then carry
		// an empty version.
		String version = "";
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		final String packageVersion = version;

		new Thread(new Runnable() {
			@Override
			public void run() {
				// listFiles gives null when the folder does not exist yet, as before the first
				// crash, and the loop then does nothing.
				File[] traces = folder.listFiles();
				for (int i = 0; traces != null && i < traces.length; i++) {
					try {
						String trace = read(traces[i]);
						// A file is deleted only after a 200 answer. Any other code or an
						// exception leaves it for the next register, and one failing file doesn't
						// stop the rest.
						if (post(url, context.getPackageName(), packageVersion, trace)) {
							traces[i].delete();
						}
					} catch (Exception e) {
						Log.w("ExceptionHandler", "trace not sent: " + e);
					}
				}
			}
		}).start();

		// The earlier handler is captured before being replaced so the chain can continue after
		// saving; without calling it the platform's own crash handling would not run.
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				// The trace is written first, before the previous handler gets the crash.
				save(folder, packageVersion, ex);
				if (previous != null) previous.uncaughtException(thread, ex);
			}
		});
	}

	private static String read(File file) throws Exception {
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		FileInputStream in = new FileInputStream(file);
		byte[] buffer = new byte[4096];
		int read;
		while ((read = in.read(buffer)) != -1) {
			content.write(buffer, 0, read);
		}
		in.close();
		return content.toString("UTF-8");
	}

	private static void save(File folder, String version, Throwable ex) {
		try {
			StringWriter trace = new StringWriter();
			// The first line records the Android release, the device model and the app version;
			// the stack trace follows it.
			trace.write("Android " + Build.VERSION.RELEASE + " " + Build.MODEL + " version " + version + "\n");
			ex.printStackTrace(new PrintWriter(trace));
			// mkdirs creates the folder on the first crash. The file name is the current time in
			// milliseconds, so two crashes get distinct files unless they fall in the same
			// millisecond.
			folder.mkdirs();
			FileOutputStream out = new FileOutputStream(new File(folder, System.currentTimeMillis() + ".stacktrace"));
			out.write(trace.toString().getBytes(Charset.forName("UTF-8")));
			out.close();
		} catch (Exception e) {
			// Failures are only logged, so saving never throws from inside the crash handler.
			Log.w("ExceptionHandler", "trace not saved: " + e);
		}
	}

	private static boolean post(String url, String packageName, String version, String trace) throws Exception {
		// Each value is URL-encoded, so newlines, & or = in a trace can't break the form body.
		byte[] body = ("package_name=" + URLEncoder.encode(packageName, "UTF-8") + "&package_version="
				+ URLEncoder.encode(version, "UTF-8") + "&stacktrace=" + URLEncoder.encode(trace, "UTF-8")).getBytes("UTF-8");
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = connection.getOutputStream();
		out.write(body);
		out.close();
		boolean sent = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
		connection.disconnect();
		return sent;
	}
}
