/*
 * Turns a PDF document's outline into a PDFIndex tree in the background, under a root titled
 * "Master", and publishes it through DataHolder.setIndexData. params[0] must be the Document. When
 * the document has no outline, nothing is stored.
 */
package it.gear.mobilereplica.tasks;

import android.os.AsyncTask;

import com.radaee.pdf.Document;

import it.gear.mobilereplica.model.PDFIndex;
import it.gear.mobilereplica.utils.DataHolder;

/**
 * This class represents a task that is responsible for loading PDF index.
 */
public class LoadPDFIndexTask extends AsyncTask<Object, Void, Void> {
	
	private Document doc;
	private Document.Outline outlines;
	private PDFIndex masterIndex;
	
	public LoadPDFIndexTask() {
		
	}
	
	@Override
	protected Void doInBackground(Object... params) {
		try {
			this.doc = (Document)params[0];
			
			outlines = doc.GetOutlines();
			masterIndex = new PDFIndex();
			
			if(outlines!=null){
				
				masterIndex.setTitoloIndice("Master");
				
				addOutlineToIndex(outlines,masterIndex);
				
				DataHolder.setIndexData(masterIndex);
				
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Each entry adds a node with its title and destination page and fills the node's children
	 * first. It then attaches the node to the parent and recurses into the next sibling with the
	 * same parent. For example, A (child A1) followed by B gives Master → [A → [A1], B].
	 */
	private void addOutlineToIndex( Document.Outline outline, PDFIndex indexPadre) {
		try {
			PDFIndex index = new PDFIndex();
			
			index.setTitoloIndice(outline.GetTitle());
			index.setNumeroPagina(outline.GetDest());			
			
			if(outline.GetChild()!=null) {
				addOutlineToIndex(outline.GetChild(),index);
			}
			
			indexPadre.addFigli(index);
			
			if(outline.GetNext()!=null) {
				addOutlineToIndex(outline.GetNext(),indexPadre);
			}
			
		}catch( Exception e ) {
			e.printStackTrace();
		}
	}
}
