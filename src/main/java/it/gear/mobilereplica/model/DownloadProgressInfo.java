/*
 * Holds the state of one download's progress display: a row position, the last progress value
 * reported and a code, plus a reference to whichever of two view holder types shows it. It has no
 * logic; each setter stores the given value or reference as is.
 */
package it.gear.mobilereplica.model;

import it.gear.mobilereplica.fragments.EdicolaFragment;
import it.gear.mobilereplica.fragments.EdicolaMasterGridFragment;

public class DownloadProgressInfo {
	
	/**
	 * Null until set, as is viewHolder; nothing here requires either holder to be filled.
	 */
	private EdicolaFragment.EdicolaViewHolder edicolaViewHolder;
	private int position;
	/**
	 * Stays 0 until a progress value is stored.
	 */
	private int lastProgress;
	private EdicolaMasterGridFragment.Level2ViewHolder viewHolder;
	private String code;

	public DownloadProgressInfo() {
	}

	public EdicolaFragment.EdicolaViewHolder getEdicolaViewHolder() {
		return edicolaViewHolder;
	}

	public void setEdicolaViewHolder(EdicolaFragment.EdicolaViewHolder edicolaViewHolder) {
		this.edicolaViewHolder = edicolaViewHolder;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getLastProgress() {
		return lastProgress;
	}

	public void setLastProgress(int lastProgress) {
		this.lastProgress = lastProgress;
	}

	public EdicolaMasterGridFragment.Level2ViewHolder getViewHolder() {
		return viewHolder;
	}

	public void setViewHolder(EdicolaMasterGridFragment.Level2ViewHolder viewHolder) {
		this.viewHolder = viewHolder;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

}
