/*
 * Lets the user choose a subscription from a grid of cards built from
 * DataHolder.mProductToPurchase and buy it. Tapping a card copies its product id, purchase URL and
 * day count into fields and starts the store flow with request code 1245975. onActivityResult
 * hands matching results back to PurchaseManager. On failure a dialog closes the activity. On
 * success the expiry is computed and saved through the controller, and HandlePurchaseTask runs
 * with this activity as its listener. onPurchasedDataUpdated then returns a REFRESH extra and
 * finishes.
 */
package it.gear.mobilereplica.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import it.gear.inappmanager.PurchaseManager;
import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.model.StoreInfo;
import it.gear.mobilereplica.tasks.HandlePurchaseTask;
import it.gear.mobilereplica.utils.Callbacks;
import it.gear.mobilereplica.utils.DataHolder;
import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardGridArrayAdapter;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.view.CardGridView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SubscriptionActivity extends Activity implements PurchaseManager.PurchaseProcedureListener, Callbacks.PurchasedDataUpdateListener {

	/**
	 * These three fields are written on each card tap and read when the purchase flow finishes, so
	 * the callback uses the card tapped last.
	 */
	private String mProductId;
	private String mPurchaseUrl;
	private int mDuration;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.subscription_layout);

		initLayout();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The code must match the one passed in launchPurchaseFlow; other results are ignored.
		if (requestCode == 1245975) PurchaseManager.handleActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onPurchaseFlowFinished(boolean success, String error, final String receipt, final String productId, final long purchaseTime, final String itemType) {
		if (!success) {
			// Even a failed or cancelled purchase finishes with RESULT_OK once the dialog button
			// is pressed.
			new MobileReplicaDialog(this, getString(R.string.inapp_purchase_canceled) + ": " + error, getString(R.string.button_ok), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setResult(RESULT_OK);
					finish();
				}
			}).show();
		} else if (success) {
			// Converts the subscription days to milliseconds. For example, 30 days is
			// 2,592,000,000 ms and 365 days is 31,536,000,000 ms, added to the store's
			// purchaseTime.
			long duadeInMilliseconds = TimeUnit.MILLISECONDS.convert(mDuration, TimeUnit.DAYS);
			long expirationTimeStamp = purchaseTime + duadeInMilliseconds;

			MobileReplicaController.getInstance().updatePurchaseInfo(this, productId, receipt, purchaseTime, expirationTimeStamp, mDuration);

			// Passes this activity as the PurchasedDataUpdateListener, together with the receipt,
			// the card's purchase URL and the product id.
			new HandlePurchaseTask(this).execute(receipt, mPurchaseUrl, null, productId, this);
		}
	}

	@Override
	public void onPurchasedDataUpdated(boolean refresh) {
		Log.w("---SubscriptionAct---", "----onPurchasedDataUpdated----");
		Intent intent = new Intent();
		intent.putExtra("REFRESH", refresh);
		setResult(RESULT_OK, intent);
		finish();
	}

	private void initLayout() {
		try {			
			ArrayList<Card> cards = new ArrayList<Card>();
			
			// With no product to purchase, the grid gets an empty adapter.
			if (DataHolder.mProductToPurchase != null){
				setTitle(DataHolder.mProductToPurchase.getProductTitle());
				
				List<StoreInfo> products = DataHolder.mProductToPurchase.getStoreInfos();
				
				// The list size is read before the null test in the loop, so a null list throws
				// here and the catch leaves the grid with no adapter.
				int numOfProducts = products.size();
				for (int i=0; ((products != null) && (i < numOfProducts)); i++){
					final StoreInfo productInfo = products.get(i);
					
					final Card card = new Card(this);
					// Each header shows the store price and adds the ribbon image only for 365-day
					// plans.
					CardHeader header = new CardHeader(this, R.layout.subscription_card_header_inner_layout){
						@Override
						public void setupInnerViewElements(ViewGroup parent, View view) {
							super.setupInnerViewElements(parent, view);
							
							TextView price  = (TextView) view.findViewById(R.id.total_price);
							price.setText(productInfo.getStorePrice());

							if (productInfo.getSubscriptionDays() == 365) {
								ImageView padge = (ImageView) view.findViewById(R.id.padge);
								padge.setImageResource(R.drawable.ribbon_12mesi);
							}
						}
					};
					
					// SET THE CORRECT FORMULA TITLE ACCORDING TO DAYS
					if (productInfo.getSubscriptionDays() == 365) {
						header.setTitle(getString(R.string.yearly_subscription));
					} else {
						header.setTitle(getString(R.string.monthly_subscription));
					}
					card.addCardHeader(header);
					// The card's id, title and type carry the product id, the purchase URL and the
					// day count, and the click listener reads them back into the fields.
					card.setId(productInfo.getStoreProductId());
					card.setTitle(productInfo.getPurchaseUrl());
					card.setType(productInfo.getSubscriptionDays());

					card.setOnClickListener(new Card.OnCardClickListener() {
						@Override
						public void onClick(Card card, View view) {
							mProductId = (String) card.getId();
							mPurchaseUrl = (String) card.getTitle();
							mDuration = card.getType();
							launchPurchaseFlow();
						}
					});
					
					cards.add(card);
				}
			}
			CardGridArrayAdapter mCardArrayAdapter = new CardGridArrayAdapter(this,cards);
			CardGridView formulas = (CardGridView) findViewById(R.id.subscription_formulas);
			// The adapter is attached only if the layout contains the grid view.
			if (formulas != null) formulas.setAdapter(mCardArrayAdapter);
		} catch (Exception e) {}
	}

	private void launchPurchaseFlow() {
		try {
			// Any launch failure is swallowed, so the user sees nothing happen.
			PurchaseManager.launchSubscriptionPurchaseFlow(this, mProductId, 1245975, this);
		} catch (Exception e) {}
	}
}
