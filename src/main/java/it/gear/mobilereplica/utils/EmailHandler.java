/*
 * Builds one send intent from the message parts and the file paths and shows the system app
 * chooser for it.
 */
package it.gear.mobilereplica.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Opens the mail apps with a message: subject, HTML body and the files as attachments.
 */
public class EmailHandler {

	public static void sendEmail(Context context, String to, String cc, String subject, String htmlBody, String mimeType, List<String> attachmentPaths) {
		ArrayList<Uri> uris = new ArrayList<Uri>();
		// A null list means no attachments, and null or empty paths are skipped instead of
		// becoming file URIs.
		for (int i = 0; attachmentPaths != null && i < attachmentPaths.size(); i++) {
			if (StringUtils.isNotEmpty(attachmentPaths.get(i))) {
				uris.add(Uri.fromFile(new File(attachmentPaths.get(i))));
			}
		}

		// Two or more files need ACTION_SEND_MULTIPLE with a list extra, while zero or one file
		// uses plain ACTION_SEND.
		Intent intent = new Intent(uris.size() > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
		intent.setType(mimeType);
		// An empty to or cc leaves that extra out, instead of adding an empty address.
		if (StringUtils.isNotEmpty(to)) intent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
		if (StringUtils.isNotEmpty(cc)) intent.putExtra(Intent.EXTRA_CC, new String[] { cc });
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		// The HTML body is converted to styled text, so mail apps receive formatting rather than
		// raw tags.
		intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(htmlBody));
		if (uris.size() > 1) {
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		} else if (uris.size() == 1) {
			intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
		}

		Intent chooser = Intent.createChooser(intent, subject);
		// NEW_TASK lets the chooser start from a context that is not an activity, such as the
		// application context.
		chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(chooser);
	}
}
