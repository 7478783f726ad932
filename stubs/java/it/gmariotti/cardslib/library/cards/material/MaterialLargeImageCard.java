/*
 * Stand-in for the cardslib material card: a large image, a title, a subtitle and a row of
 * supplemental actions from a layout, built with with(context)...build().
 */
package it.gmariotti.cardslib.library.cards.material;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import it.gmariotti.cardslib.library.R;
import it.gmariotti.cardslib.library.internal.Card;

import java.util.List;

public class MaterialLargeImageCard extends Card {
	private final MaterialLargeImageCardThumbnail thumbnail = new MaterialLargeImageCardThumbnail();
	private String subTitle;
	private int actionsLayout;

	private MaterialLargeImageCard(Context context) {
		super(context);
	}

	public static Builder with(Context context) {
		return new Builder(new MaterialLargeImageCard(context));
	}

	public static class Builder {
		private final MaterialLargeImageCard card;

		Builder(MaterialLargeImageCard card) {
			this.card = card;
		}

		public Builder setTitle(String title) {
			card.setTitle(title);
			return this;
		}

		public Builder setSubTitle(String subTitle) {
			card.subTitle = subTitle;
			return this;
		}

		public Builder useDrawableExternal(DrawableExternal external) {
			card.thumbnail.setExternalCardThumbnail(external);
			return this;
		}

		/**
		 * The actions list is ignored in this stub, so the inflated layout's views get no click
		 * listeners, while cardslib binds each supplemental action to its view in that layout.
		 */
		public Builder setupSupplementalActions(int layout, List<?> actions) {
			card.actionsLayout = layout;
			return this;
		}

		public MaterialLargeImageCard build() {
			return card;
		}
	}

	public MaterialLargeImageCardThumbnail getCardThumbnail() {
		return thumbnail;
	}

	@Override
	protected void setupContent(ViewGroup parent) {
		ImageView image = new ImageView(mContext);
		image.setAdjustViewBounds(true);
		parent.addView(image);
		if (thumbnail.external != null) thumbnail.external.setupInnerViewElements(parent, image);
		TextView title = new TextView(mContext);
		title.setId(R.id.card_main_inner_simple_title);
		title.setText(getTitle());
		parent.addView(title);
		TextView subtitle = new TextView(mContext);
		subtitle.setId(R.id.card_main_inner_simple_subtitle);
		subtitle.setText(subTitle);
		parent.addView(subtitle);
		if (actionsLayout != 0) parent.addView(LayoutInflater.from(mContext).inflate(actionsLayout, parent, false));
	}

	public interface DrawableExternal {
		void setupInnerViewElements(ViewGroup parent, View viewImage);
	}
}
