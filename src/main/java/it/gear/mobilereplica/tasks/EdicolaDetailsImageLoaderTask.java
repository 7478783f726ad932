/*
 * Downloads a batch of cover images and hands each bitmap back to one of two adapters. The first
 * constructor takes nested lists of URLs and hashes for EdicolaFragment's adapter and converts a
 * flat start position into a row and column; the second takes flat arrays for the master grid
 * adapter. doInBackground splits each batch by index parity between an extra thread and the task's
 * own thread, both scanning the same window of positions, and waits for both. onPostExecute
 * removes the task from its adapter and asks the adapter to start the next batch.
 */
package it.gear.mobilereplica.tasks;

import android.content.Context;
import android.os.AsyncTask;

import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.fragments.EdicolaFragment;
import it.gear.mobilereplica.fragments.EdicolaMasterGridFragment;

import java.util.Vector;

public class EdicolaDetailsImageLoaderTask extends AsyncTask<Void, Void, Void> {

	private Context context;
	/**
	 * Number of positions each half scans per batch; skipped "NoLoad" entries and the other half's
	 * positions also count toward it.
	 */
	private int threshold;
	private Vector<Vector<String>> imagesUrls1Lv;
	private Vector<Vector<String>> hash1Lv;
	private String[] imagesUrls;
	private String[] hash2Lv;
	private EdicolaFragment.ImageAdapter adapterEdicola;
	private EdicolaMasterGridFragment.ImageAdapter adapterToUpdate;
	/**
	 * The row and column are set only by the nested-list constructor with a non-zero start;
	 * otherwise both stay 0.
	 */
	private int downloadStartIndex, downloadStartIndexI, downloadStartIndexJ;

	public EdicolaDetailsImageLoaderTask(Context context, int threshold,
			Vector<Vector<String>> imagesUrls, Vector<Vector<String>> hash,
			EdicolaFragment.ImageAdapter adapter, int downloadStartIndex) {
		this.threshold = threshold;
		this.context = context;
		this.imagesUrls1Lv = imagesUrls;
		this.hash1Lv = hash;
		this.adapterEdicola = adapter;
		this.downloadStartIndex = downloadStartIndex;
		// Position 0 already maps to row 0, column 0, so the lookup is skipped.
		if (this.downloadStartIndex != 0) {
			int[] indexes = getTwoIndexFromPosition(downloadStartIndex);
			downloadStartIndexI = indexes[0];
			downloadStartIndexJ = indexes[1];
		}
	}

	public EdicolaDetailsImageLoaderTask(Context context, int threshold,
			String[] imagesUrls, String[] hash,
			EdicolaMasterGridFragment.ImageAdapter adapter,
			int downloadStartIndex) {
		this.threshold = threshold;
		this.context = context;
		this.imagesUrls = imagesUrls;
		this.hash2Lv = hash;
		this.adapterToUpdate = adapter;
		this.downloadStartIndex = downloadStartIndex;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			// odd items on a separate thread, even items on this one; the task ends when both are done
			if (adapterToUpdate != null) {
				// download1 runs odd indexes on its own thread, while download2.run() handles even
				// ones synchronously on this worker thread; join then waits for the odd half.
				DownloadHalfOddEven download1 = new DownloadHalfOddEven(
						downloadStartIndex, true);
				download1.start();
				DownloadHalfOddEven download2 = new DownloadHalfOddEven(
						downloadStartIndex, false);
				download2.run();
				download1.join();
			} else {
				if (adapterEdicola != null) {
					DownloadHalfOddEven download1 = new DownloadHalfOddEven(
							downloadStartIndexI, downloadStartIndexJ, true);
					download1.start();
					DownloadHalfOddEven download2 = new DownloadHalfOddEven(
							downloadStartIndexI, downloadStartIndexJ, false);
					download2.run();
					download1.join();
				}
			}
		} catch (Exception e) {
			// The exception is ignored, so the task still returns and onPostExecute still starts
			// the next batch.
			e.getMessage();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// The flat adapter is asked for a new batch only when the start index is non-zero, with
		// that same index; the nested adapter always gets threshold plus start, e.g. 12 + 24 = 36.
		if (adapterToUpdate != null) {
			adapterToUpdate.removeDownloadTask(this);
			if (downloadStartIndex != 0) {
				adapterToUpdate.startNewDownloadTask(downloadStartIndex);
			}
		}
		if (adapterEdicola != null) {
			adapterEdicola.removeDownloadTask(this);
			adapterEdicola.startNewCoverLazyDownloadTask(threshold
					+ downloadStartIndex);
		}
	}

	public class DownloadHalfOddEven extends Thread {

		private int startIndex;
		private boolean downloadOdd;
		private int indexI, indexJ;

		public DownloadHalfOddEven(int startIndex, boolean downloadOdd) {
			this.startIndex = startIndex;
			this.downloadOdd = downloadOdd;
		}

		public DownloadHalfOddEven(int indexI, int indexJ, boolean downloadOdd) {
			this.indexI = indexI;
			this.indexJ = indexJ;
			this.downloadOdd = downloadOdd;
		}

		@Override
		public void run() {
			try {
				int downloadCount = 0;
				// True only for the first row visited, so the start column applies to that row and
				// later rows begin at column 0.
				boolean primoGiro = true;
				if (adapterEdicola != null) {
					// downloadCount runs across rows. Example: threshold 4, row sizes 3 and 5,
					// start (0,1): row 0 scans columns 1 and 2, row 1 scans columns 0 and 1, then
					// the loop stops.
					for (int i = indexI; (imagesUrls1Lv != null)
							&& (i < imagesUrls1Lv.size())
							&& (downloadCount < threshold); i++) {
						if ((imagesUrls1Lv.size() == 1)) {
							indexJ = downloadStartIndexJ;
						} else {
							indexJ = primoGiro ? downloadStartIndexJ : 0;
						}
						primoGiro = false;
						int j = indexJ;
						for (; (imagesUrls1Lv.get(i) != null)
								&& (j < imagesUrls1Lv.get(i).size())
								&& (downloadCount < threshold); j++, downloadCount++) {
							// Cancellation is checked before each position, so a cancel takes
							// effect between downloads.
							if (isCancelled()) {
								return;
							}
							// In nested mode parity comes from the column j, not the flat
							// position; "NoLoad" entries are skipped but still counted.
							if (!imagesUrls1Lv.get(i).get(j).contains("NoLoad")
									&& ((downloadOdd && (j & 1) != 0) || (!downloadOdd && (j & 1) == 0))) {
								if (adapterEdicola != null) {
									// The cover is downloaded on this background thread, and
									// handleImageDownloaded is called from it with row, column,
									// bitmap and URL.
									adapterEdicola.handleImageDownloaded(
											i,
											j,
											MobileReplicaController
													.getInstance()
													.downloadIssueCover(
															context,
															imagesUrls1Lv
																	.get(i)
																	.get(j),
															hash1Lv.get(i).get(
																	j)),
											imagesUrls1Lv.get(i).get(j));
								}
							}
						}
					}
					// Nested mode ends here so the flat loop below never runs for it.
					return;
				}
				// Flat mode works the same way, with parity taken from i and cancellation checked
				// in the loop condition.
				for (int i = startIndex; (imagesUrls != null)
						&& (i < imagesUrls.length) && (downloadCount < threshold)
						&& !isCancelled(); i++, downloadCount++) {
					if (!imagesUrls[i].contains("NoLoad")
							&& ((downloadOdd && (i & 1) != 0) || (!downloadOdd && (i & 1) == 0))) {
						if (adapterToUpdate != null) {
							adapterToUpdate.handleImageDownloaded(
									i,
									MobileReplicaController.getInstance()
											.downloadIssueCover(context,
													imagesUrls[i], hash2Lv[i]),
									imagesUrls[i]);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Walks rows in order, counting cells until the flat position is reached. Example: row sizes 3
	 * and 5, position 4 gives (1,1); a position past the last cell returns (0,0).
	 */
	public int[] getTwoIndexFromPosition(int position) {
		int[] coordinate = new int[2];
		int counter = 0;
		for (int x = 0; (imagesUrls1Lv != null) && (x < imagesUrls1Lv.size()); x++) {
			for (int y = 0; y < imagesUrls1Lv.get(x).size(); y++) {
				if (counter == position) {
					coordinate[0] = x;
					coordinate[1] = y;
					return coordinate;
				} else {
					counter++;
				}
			}
		}
		return coordinate;
	}
}
