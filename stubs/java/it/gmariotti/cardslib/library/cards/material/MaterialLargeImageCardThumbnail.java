/*
 * Stand-in for the cardslib large image of a material card: the drawable setter of its image.
 */
package it.gmariotti.cardslib.library.cards.material;

import it.gmariotti.cardslib.library.internal.CardThumbnail;

public class MaterialLargeImageCardThumbnail extends CardThumbnail {
	MaterialLargeImageCard.DrawableExternal external;

	public void setExternalCardThumbnail(MaterialLargeImageCard.DrawableExternal external) {
		this.external = external;
	}
}
