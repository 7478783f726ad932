/*
 * One node of a PDF's table of contents: a title, a page number and a list of child nodes, so
 * nested entries form a tree.
 */
package it.gear.mobilereplica.model;

import java.util.ArrayList;

public class PDFIndex {
	
	private String titoloIndice;
	private int numeroPagina;
	private ArrayList<PDFIndex> figli;
	
	public String getTitoloIndice() {
		return titoloIndice;
	}
	public void setTitoloIndice(String titoloIndice) {
		this.titoloIndice = titoloIndice;
	}
	public int getNumeroPagina() {
		return numeroPagina;
	}
	public void setNumeroPagina(int numeroPagina) {
		this.numeroPagina = numeroPagina;
	}
	
	public ArrayList<PDFIndex> getFigli() {
		return figli;
	}
	public void setFigli(ArrayList<PDFIndex> figli) {
		this.figli = figli;
	}
	
	/**
	 * Creates the child list on the first call, so getFigli returns null until a child is added or
	 * a list is set.
	 */
	public void addFigli(PDFIndex figlio){
		if(figli==null)
			figli = new ArrayList<PDFIndex>();
		figli.add(figlio);
	}
	
}
