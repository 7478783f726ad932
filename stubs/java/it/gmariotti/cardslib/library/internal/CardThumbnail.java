/*
 * Stand-in for the cardslib card thumbnail: the image part of a card.
 */
package it.gmariotti.cardslib.library.internal;

public class CardThumbnail {
}
