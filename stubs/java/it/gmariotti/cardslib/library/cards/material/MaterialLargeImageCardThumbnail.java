/*
 * Stand-in for the cardslib large image of a material card: the drawable setter of its image.
 */
package it.gmariotti.cardslib.library.cards.material;

public class MaterialLargeImageCardThumbnail {
	MaterialLargeImageCard.DrawableExternal external;

	public void setExternalCardThumbnail(MaterialLargeImageCard.DrawableExternal external) {
		this.external = external;
	}
}
