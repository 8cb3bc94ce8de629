/*
 * Shows a dialog with a grid of fourteen stickers. Tapping one either sends it as a message
 * through the attached MessagesFragment or, if the purchase flag is unset, starts an in-app
 * purchase through the host MainActivity's mHelper. A successful purchase goes to consumeItem,
 * which queries the inventory and consumes the purchase, then saveStickersBought writes the flag
 * and reports the sale to a form. The only state shared between runs is the STICKERS_BOUGHT
 * preference. setMessagesFragment must be called before a tap or a completed purchase, because
 * both paths dereference that fragment.
 */
package com.garvenia.ipadvanced.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.garvenia.ipadvanced.model.Sticker;
import com.garvenia.ipadvanced.ui.activity.MainActivity;
import com.garvenia.ipadvanced.ui.adapter.StickerAdapter;
import com.garvenia.ipadvanced.ui.fragment.MessagesFragment;
import com.garvenia.ipadvanced.util.IabHelper;
import com.garvenia.ipadvanced.util.IabResult;
import com.garvenia.ipadvanced.util.Inventory;
import com.garvenia.ipadvanced.util.Purchase;
import com.lopei_soft.advancedip.R;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class DialogStickers extends DialogFragment {

	private MessagesFragment messagesFragment;
	GridView stickersGrid;
	
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is inflated without a parent, so the root's layout params are not applied; the
		// window size is set in onStart instead.
		View view = inflater.inflate(R.layout.dialog_misha, null);

		stickersGrid = (GridView)view.findViewById(R.id.stickersGrid);
		// List order is grid order. The tap handler uses the clicked position to index back into
		// this list, so position 0 sends the first URL.
		ArrayList<Sticker> stickers = new ArrayList<Sticker>();
		stickers.add(new Sticker("http://static.example/stickers/01.jpg",R.drawable.smile_sticker));
		stickers.add(new Sticker("http://static.example/stickers/02.jpg",R.drawable.winking_sticker));
		stickers.add(new Sticker("http://static.example/stickers/03.jpg",R.drawable.sick_sticker));
		stickers.add(new Sticker("http://static.example/stickers/04.jpg",R.drawable.surprised_sticker));
		stickers.add(new Sticker("http://static.example/stickers/05.jpg",R.drawable.tongue_sticker));
		stickers.add(new Sticker("http://static.example/stickers/06.jpg",R.drawable.smile_face_sticker));
		stickers.add(new Sticker("http://static.example/stickers/07.jpg",R.drawable.nerd_sticker));
		stickers.add(new Sticker("http://static.example/stickers/08.jpg",R.drawable.sad_sticker));
		stickers.add(new Sticker("http://static.example/stickers/09.jpg",R.drawable.angry_sticker));
		stickers.add(new Sticker("http://static.example/stickers/10.jpg",R.drawable.cool_sticker));
		stickers.add(new Sticker("http://static.example/stickers/11.jpg",R.drawable.blushing_sticker));
		stickers.add(new Sticker("http://static.example/stickers/12.jpg",R.drawable.laughing_sticker));
		stickers.add(new Sticker("http://static.example/stickers/13.jpg",R.drawable.crying_sticker));
		stickers.add(new Sticker("http://static.example/stickers/14.jpg",R.drawable.happy_sticker));

		
		
		StickerAdapter adapter = new StickerAdapter(getActivity(), 0, stickers);
		stickersGrid.setAdapter(adapter);
		stickersGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// the developer account may send stickers without buying them
				if(!stickersBought()&&!MainActivity.userName.equals("member_two")){
					// This cast requires the host to be MainActivity, whose mHelper runs the
					// billing calls.
					MainActivity activity=(MainActivity) getActivity();
					// The SKU launched here comes back in info.getSku() and is then consumed. The
					// listener runs later, after the purchase screen returns.
					activity.mHelper.launchPurchaseFlow(activity, "get_to_the_top", 570030, new IabHelper.OnIabPurchaseFinishedListener() {
						@Override
						public void onIabPurchaseFinished(IabResult result, Purchase info) {
							// On failure only a toast is shown and the flag stays unset, so the
							// next tap starts the purchase flow again.
							if(result.isFailure()){
								Toast.makeText(activity, R.string.failed_purchase_stickers, Toast.LENGTH_SHORT).show();
							}else{
								consumeItem(info.getSku());
							}
						}


					});
				}else{
					// The URL is wrapped as "[img]" + url + "[/img]" and sent, and the dialog
					// closes so only one sticker is sent per opening.
					messagesFragment.sendMessage("[img]"+stickers.get(position).getUrl()+"[/img]");
					dismiss();
				}
			}
		});
		// requestFeature has to run before the dialog's content is added, which is why it sits
		// here rather than in onStart.
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		
		
		
		return view;
	}

	@Override
	public void onStart() {
		// super.onStart shows the dialog, so the window exists before its size is changed below.
		super.onStart();
		//get the real metrics of the screen
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// These are the full display dimensions in pixels, not the size of the activity's content
		// area.
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;

		//set the metrics in the dialog
		getDialog().getWindow().setLayout(
				(int)(width * 0.9),
				(int)(height * 0.9));
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		
		super.onDismiss(dialog);
	}
	
	public void setMessagesFragment(MessagesFragment messagesFragment){
		this.messagesFragment=messagesFragment;
	}

	/**
	 * The flag is committed synchronously before the logging starts, so a failed log never undoes
	 * the purchase. Any exception from encoding or the request is only printed.
	 */
	public void saveStickersBought() {
		SharedPreferences sPref = getActivity().getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sPref.edit();
		ed.putBoolean("STICKERS_BOUGHT", true);
		ed.commit();
		
		//log to GD
		try {
			String FORM_URL = "https://docs.google.com/forms/d/FORM_ID_PLACEHOLDER/formResponse?";

			String ENTRY_NAME = "entry.1447876375";
			String ENTRY_PRICE = "entry.1638116427";
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

			// The user name and a fixed "1USD" price are URL-encoded as UTF-8 and sent as form
			// fields.
			params.add(new BasicNameValuePair(ENTRY_NAME, URLEncoder.encode(MainActivity.userName, "UTF-8")));
			params.add(new BasicNameValuePair(ENTRY_PRICE, URLEncoder.encode("1USD", "UTF-8")));
			// This goes through messagesFragment.activity, so the fragment must be attached. The
			// response is ignored by the empty callback.
			messagesFragment.activity.getHTML(FORM_URL, params, new MainActivity.OnHTMLRetrivedListener() {
				@Override
				public void onReceived(String html, String url) {   
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * This returns false when the key was never written, as on a fresh install or after the app's
	 * data is cleared.
	 */
	public boolean stickersBought() {
		SharedPreferences sPref = getActivity().getPreferences(Context.MODE_PRIVATE);
		boolean stickersBought = sPref.getBoolean("STICKERS_BOUGHT", false);
		return stickersBought;
	}
	
	/**
	 * The purchase is looked up by SKU in the refreshed inventory and then consumed. The toast and
	 * saved flag happen only when consumption succeeds, so stickers are unlocked by the local
	 * preference rather than by owning the item. A failed consume gives no message and leaves the
	 * flag unset.
	 */
	private void consumeItem(final String sku)
	{
		final MainActivity activity =(MainActivity) getActivity();
		IabHelper.QueryInventoryFinishedListener mReceivedInventoryListener
		= new IabHelper.QueryInventoryFinishedListener() {
			@Override
			public void onQueryInventoryFinished(IabResult result,
					Inventory inv) {
				if (result.isFailure()) {
					Toast.makeText(activity, R.string.failed_purchase_stickers, Toast.LENGTH_SHORT).show();
				}
				else {
					Purchase purchase=inv.getPurchase(sku);
					activity.mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
						
						@Override
						public void onConsumeFinished(Purchase purchase, IabResult result) {
							if(result.isSuccess()){
								Toast.makeText(activity, R.string.stickers_bought, Toast.LENGTH_SHORT).show();
								saveStickersBought();
							}
						}
					});
				}
			}
		};
		// The query is asynchronous and returns immediately; the listener above runs when the
		// results arrive.
		activity.mHelper.queryInventoryAsync(mReceivedInventoryListener);
	}
	
}
