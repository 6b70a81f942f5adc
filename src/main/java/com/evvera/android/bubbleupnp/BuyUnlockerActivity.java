/*
 * Shows a list of license benefits, built from parallel resource arrays, and a buy button whose
 * action depends on how the app is installed and licensed. In the licensed-lite case it binds to
 * AndroidUpnpService, then loadProductsAndSetupBuyButton queries the unlocker products and reveals
 * a priced button. Tapping that button starts a billing purchase, whose result comes back through
 * onActivityResult to the billing service. The other branches open a store page instead. The Play
 * Store branch sets purchasePending, so onResume can finish with RESULT_OK once the unlocker is
 * installed. onDestroy unbinds the service and clears upnpService, so late callbacks find it null.
 */
package com.evvera.android.bubbleupnp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.evvera.android.bubbleupnp.billing.BillingService;
import com.evvera.android.bubbleupnp.billing.Product;
import com.evvera.android.bubbleupnp.billing.ProductList;
import com.evvera.android.bubbleupnp.billing.PurchaseData;
import com.evvera.android.bubbleupnp.billing.PurchaseResult;
import com.evvera.android.utils.AppUtils;
import com.evvera.android.utils.DelayedProgressDialog;
import com.real1.bebin2tv.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

public class BuyUnlockerActivity extends BaseDisplayActivity {
	private static final Logger LOGGER = Logger.getLogger(BuyUnlockerActivity.class.getName());

	/**
	 * Assigned in onCreate; stays null when onCreate returns early for the fallback plus
	 * scoped-storage case.
	 */
	Button buyButton;

	/**
	 * The query result is filtered in this order, so the first ID found decides both the price
	 * shown and the product bought.
	 */
	static final List<String> UNLOCKER_PRODUCT_IDS = Arrays.asList(
			"unlocker_1");
	/**
	 * Set in onServiceConnected and cleared on disconnect and in onDestroy. launchPurchase,
	 * loadProductsAndSetupBuyButton and handleBillingActivityResult dereference it, so they run
	 * only while connected; onActivityResult checks it before calling.
	 */
	AndroidUpnpService upnpService;
	private ServiceConnection serviceConnection;
	/**
	 * Set when the store page opens and consumed once by the next onResume.
	 */
	private boolean purchasePending;

	private void openAmazonAppStore() {
		AppUtils.openUrl(this, "https://www.amazon.com/androidapp", true);
	}

	/**
	 * Matches the DialogInterface.OnClickListener shape, so a dialog button can close the
	 * activity.
	 */
	private void closeOnDialogButton(DialogInterface dialog, int which) {
		finish();
	}

	private void showPurchaseError(PurchaseResult result) {
		// Response codes 1 and -1005 return without a dialog; every other failure shows its
		// message.
		if (result.getResponseCode() == 1 ||
				result.getResponseCode() == -1005) {
			return;
		}

		androidx.appcompat.app.AlertDialog.Builder builder = AppUtils.createMessageDialogBuilder(this, 0, getString(R.string.purchase_error), result.getMessage());
		builder.setCancelable(true);
		builder.setPositiveButton(android.R.string.ok, null);

		AppUtils.showDialog(builder);
	}

	private void showPurchaseComplete() {
		// The purchase listener can fire after the activity has started finishing, and then no
		// dialog is built.
		if(isFinishing())
			return;

		androidx.appcompat.app.AlertDialog.Builder builder = AppUtils.createMessageDialogBuilder(this, 0, getString(R.string.purchase_complete), getString(R.string.purchase_greeting));
		builder.setPositiveButton(R.string.close, (dialog, which) -> closeOnDialogButton(dialog, which));

		AppUtils.showDialog(builder);
	}

	private void openPlayStoreUnlocker() {
		// Opens the listing for the package name plus ".unlocker", e.g. "com.example.app" becomes
		// "com.example.app.unlocker".
		AppUtils.openPlayStore(this, String.format("%s.unlocker", getApplicationInfo().packageName));
		purchasePending = true;
	}

	private void openAmazonUpnpApp() {
		AppUtils.openAmazonStore(this, "com.evvera.amz.bubbleupnp");
	}

	/**
	 * Returns true once the purchase flow has been started. It returns false when there is no
	 * billing service or purchase throws IllegalStateException, and the caller then toasts and
	 * finishes.
	 */
	public boolean launchPurchase(final Activity activity, final String productId, int purchaseRequestCode, final BillingService.PurchaseListener listener) {

		BillingService billingService = upnpService.getSessionHelper();

		if (billingService != null) {
			try {
				billingService.purchase(activity, productId, purchaseRequestCode, listener, "");
				return true;
			} catch (IllegalStateException ignored) {
			}
		}

		return false;
	}

	/**
	 * Called only from onServiceConnected. Every failure path shows a toast and finishes the
	 * activity, and the progress dialog is dismissed on each path.
	 */
	public void loadProductsAndSetupBuyButton() {

		BillingService billingService = upnpService.getSessionHelper();

		if (billingService == null) {
			AppUtils.showLongToast(this, getString(R.string.iap_failure));
			finish();
			return;
		}

		final ProgressDialog progressDialog = new DelayedProgressDialog(this);
		progressDialog.setMessage(getString(R.string.please_wait));
		progressDialog.setIndeterminate(false);
		AppUtils.showDialogSafely(progressDialog);

		try {
			billingService.queryProducts(true, UNLOCKER_PRODUCT_IDS, new BillingService.ProductsListener() {
				// Buys the first product collected in onProductsQueried. The click listener that
				// calls this is installed only when that list is non-empty, so get(0) has an
				// element.
				private void purchaseFirstProduct(final List products, View view) {

					// The service may disconnect between the product query and the button tap.
					if (upnpService == null)
						return;

					final String productId = ((Product) products.get(0)).getSku();

					// The same request code later reaches onActivityResult and is handed to the
					// billing service there.
					if (!launchPurchase(BuyUnlockerActivity.this, productId, 18768, new BillingService.PurchaseListener() {

						@Override
						public void onPurchaseFinished(PurchaseResult purchaseResult, PurchaseData purchaseData) {
							if (purchaseResult.isFailure()) {
								showPurchaseError(purchaseResult);
								return;
							}

							showPurchaseComplete();
							
							// The service is told of the purchase only after success, and only if
							// it is still bound.
							if (upnpService != null)
								upnpService.handlePurchase(true);
						}
					})) {
						AppUtils.showLongToast(BubbleUpnpApp.getInstance(), getString(R.string.iap_cannot_proceed_to_purchase));
						finish();
					}

				}

				@Override
				public void onProductsQueried(PurchaseResult purchaseResult, ProductList products) {

					AppUtils.dismissDialog(progressDialog);

					if (purchaseResult.isFailure()) {
						AppUtils.showLongToast(BubbleUpnpApp.getInstance(),
								getString(R.string.failed_to_retrieve_product_list,
										purchaseResult.getMessage()));
						finish();
						return;
					}

					// productList and priceList grow together, so index 0 of each refers to the
					// same product.
					final List productList = new ArrayList();
					final List priceList = new ArrayList();

					for (String productId : UNLOCKER_PRODUCT_IDS) {
						Product product = products.getProduct(productId);
						// IDs missing from the query result are skipped; if all are missing, both
						// lists stay empty.
						if (product == null)
							continue;

						productList.add(product);
						priceList.add(product.getPrice());
					}

					// A successful query with no matching product is reported with the same
					// failure message as a failed query.
					if (priceList.isEmpty()) {
						AppUtils.showLongToast(BubbleUpnpApp.getInstance(),
								getString(R.string.failed_to_retrieve_product_list, purchaseResult.getMessage()));
						finish();
						return;
					}

					buyButton.setVisibility(View.VISIBLE);
					buyButton.requestFocus();

					// Label shape is "<buy_license text> (<price>)". A price of "$2.99" is
					// appended as " ($2.99)".
					buyButton.setText(String.format("%s (%s)", getString(R.string.buy_license), priceList.get(0)));

					// Replaces the no-op listener that onCreate installed for the licensed-lite
					// case.
					buyButton.setOnClickListener(view -> purchaseFirstProduct(productList, view));
				}
			});
		} catch (IllegalStateException e) {
			AppUtils.dismissDialog(progressDialog);
			AppUtils.showLongToast(this, getString(R.string.iap_failure));
			finish();
		}
	}

	/**
	 * One list row. A color of 0 in the color array means the resource accent color is used
	 * instead.
	 */
	static class BuyLicenseItem {
		public BuyLicenseItem(String iconName, int color, String title, String subtitle) {
			this.iconName = iconName;
			this.color = color == 0 ? androidx.core.content.ContextCompat.getColor(BubbleUpnpApp.getInstance(), R.color.colorAccent) : color;
			this.title = title;
			this.subtitle = subtitle;
		}

		final String iconName;
		final int color;
		final String title;
		final String subtitle;
	}

	@Override
	protected String getLifecycleLoggingTag() {
		return getClass().getSimpleName();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The billing service gets the first chance at the result; super handles it when the
		// service is unbound or does not claim it.
		if(upnpService == null || !handleBillingActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Theme and window colors are applied before super.onCreate and before the content view is
		// set.
		DisplayPrefsActivity.applyTheme(this);
		if(AppUtils.isLollipopOrLater()) {
			boolean darkTheme = DisplayPrefsActivity.isDarkTheme(DisplayPrefsActivity.getResolvedTheme());
			int color = ThemeColors.getPrimaryColor();
			getWindow().setStatusBarColor(color);
			if(AppUtils.isOreoOrLater() || darkTheme) {
				getWindow().setNavigationBarColor(ThemeColors.getWindowBackgroundColor());
			}
			final int MARSHMALLOW_MR1_LIGHT_NAV_BAR = 0x00000010;

			int systemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
			// On Oreo and later, the light-navigation flag is set for light themes and cleared for
			// dark ones.
			if(AppUtils.isOreoOrLater()) {
				if(!darkTheme)
					systemUiVisibility = app.audio.BitFlags.combineFlags(systemUiVisibility, MARSHMALLOW_MR1_LIGHT_NAV_BAR);
				else
					systemUiVisibility = app.audio.BitFlags.removeFlags(systemUiVisibility, MARSHMALLOW_MR1_LIGHT_NAV_BAR);
			}

			if(AppUtils.isMarshmallowOrLater()) {
				// Dark status-bar icons are requested unless the primary color is black.
				if(com.evvera.android.bubbleupnp.AppUtils.isBlackColor(color)) {
					systemUiVisibility = app.audio.BitFlags.removeFlags(systemUiVisibility, View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
				} else {
					systemUiVisibility = app.audio.BitFlags.combineFlags(systemUiVisibility, View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
				}
			}
			getWindow().getDecorView().setSystemUiVisibility(systemUiVisibility);
		}

		super.onCreate(savedInstanceState);

		setContentView(R.layout.buy_license);

		final Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setTitle(R.string.buy_license);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		final ListView listView = (ListView) findViewById(R.id.list);

		List<BuyLicenseItem> items = new ArrayList<>();
		// The text, subtext, icon and color arrays are read by the same index. The loop runs over
		// the text array, so the other three must be at least as long.
		final String[] buyLicenseListText = getResources().getStringArray(R.array.buy_license_list_text);
		final String[] buyLicenseListSubtext = getResources().getStringArray(R.array.buy_license_list_subtext);

		if (com.evvera.android.bubbleupnp.AppUtils.isLicenseRequired()) {
			// fill in the Google Play Family Library URL
			int androidUrlSubtextIndex = 7;
			// Index 7 must exist and hold a format placeholder. It is filled with a string
			// resource formatted with the device language code, e.g. "de".
			buyLicenseListSubtext[androidUrlSubtextIndex] = String.format(buyLicenseListSubtext[androidUrlSubtextIndex],
					getString(R.string.google_play_family_library_url, Locale.getDefault().getLanguage()));
		}

		if (com.evvera.android.bubbleupnp.AppUtils.isPaidVersion())
			buyLicenseListText[3] = String.format("%s (%s)", buyLicenseListText[3],
					getString(R.string.google_android_devices_only));

		String[] buyLicenseListIcons = getResources().getStringArray(R.array.buy_license_list_icons);
		int[] buyLicenseListIconColors = getResources().getIntArray(R.array.buy_license_list_icon_colors);

		for (int i = 0; i < buyLicenseListText.length; i++) {
			items.add(new BuyLicenseItem(buyLicenseListIcons[i], buyLicenseListIconColors[i], buyLicenseListText[i], buyLicenseListSubtext[i]));
		}

		// Every row is disabled, so rows are not clickable. Subtitles are parsed as HTML with
		// LinkMovementMethod, so anchors in them can be tapped.
		ArrayAdapter<BuyLicenseItem> adapter = new ArrayAdapter<BuyLicenseItem>(this, R.layout.list_item_buy_license, R.id.text, items) {
			@Override
			public boolean areAllItemsEnabled() {
				return false;
			}

			@Override
			public boolean isEnabled(int position) {
				return false;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				View v = super.getView(position, convertView, parent);
				BuyLicenseItem item = getItem(position);

				TextView iconTV = v.findViewById(R.id.icon);
				TextView titleTV = v.findViewById(R.id.text);

				iconTV.setTextColor(item.color);
				com.evvera.android.bubbleupnp.AppUtils.setPlainText(iconTV, item.iconName);

				titleTV.setText(item.title);

				TextView subtitleTV = v.findViewById(R.id.subtext);
				// Auto-linking is turned off, so links come only from the HTML anchors.
				subtitleTV.setAutoLinkMask(0);
				subtitleTV.setMovementMethod(LinkMovementMethod.getInstance());
				// An empty or null subtitle hides the view, so no blank space is left.
				if (org.apache.commons.lang3.StringUtils.isEmpty(item.subtitle)) {
					subtitleTV.setText(null);
					subtitleTV.setVisibility(View.GONE);
				} else {
					subtitleTV.setText(Html.fromHtml(item.subtitle));
					subtitleTV.setVisibility(View.VISIBLE);
				}
				return v;
			}
		};

		listView.setAdapter(adapter);

		// In this mode the list shows the benefits only: the button area is hidden and no buy
		// action is wired.
		if (BubbleUpnpApp.getInstance().isFallbackAllowed() && BubbleUpnpApp.getInstance().isScopedStorage()) {
			findViewById(R.id.button_layout).setVisibility(View.GONE);
			getSupportActionBar().setTitle(R.string.license_benefits);
			return;
		}

		buyButton = findViewById(R.id.button);

		// Each branch below assigns exactly one action. The lambda at the end captures the chosen
		// action.
		Runnable buttonOnClick;
		int buttonTextResId = 0;
		int buttonDetailsResId = R.string.buy_license_details_in_app;

		if (com.evvera.android.bubbleupnp.AppUtils.isLicensedLite()) {
			// Placeholder action; the button stays invisible until loadProductsAndSetupBuyButton
			// shows it and sets a real listener.
			buttonOnClick = () -> {};

			buyButton.setVisibility(View.INVISIBLE);

			serviceConnection = new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName className, IBinder binder) {
					upnpService = ((AndroidUpnpService.LocalBinder) binder).getService();
					loadProductsAndSetupBuyButton();
				}

				@Override
				public void onServiceDisconnected(ComponentName className) {
					upnpService = null;
				}
			};

			// Flags 0 omit BIND_AUTO_CREATE, so the connection completes only while the service
			// exists. Binding uses the application context, and onDestroy unbinds with the same
			// context.
			if (!getApplicationContext().bindService(new Intent(this, AndroidUpnpService.class), serviceConnection, 0)) {
				LOGGER.warning("error binding to upnp service");
				finish();
				return;
			}
		} else if (com.evvera.android.bubbleupnp.AppUtils.isPaidVersion()) {
			buttonTextResId = R.string.buy_license;
			buyButton.setText(buttonTextResId);
			buttonOnClick = AndroidUpnpService::purchaseLicence;
		} else if (AppUtils.isPlayStoreInstalled()) {
			buttonDetailsResId = R.string.buy_license_details_play_store;
			buttonTextResId = R.string.buy_license_on_the_play_store;
			buyButton.setText(buttonTextResId);
			buttonOnClick = () -> openPlayStoreUnlocker();
		} else if (AppUtils.isAmazonStoreInstalled()) {
			buyButton.setText(String.format("%s %s", getString(R.string.start), getString(R.string.amazon_appstore)));
			buttonDetailsResId = R.string.buy_license_details_amazon_appstore_installed;
			buttonOnClick = () -> openAmazonUpnpApp();
		} else { // use amazon app store
			buyButton.setText(String.format("%s %s", getString(R.string.install), getString(R.string.amazon_appstore)));
			buttonDetailsResId = R.string.buy_license_details_amazon_appstore_not_installed;
			buttonOnClick = () -> openAmazonAppStore();
		}

		final TextView detailsTV = (TextView) findViewById(R.id.details);

		// The branch-specific details string is inserted into the general details text, then
		// parsed as HTML.
		detailsTV.setText(Html.fromHtml(getString(R.string.buy_license_details,
				buttonDetailsResId == 0 ? "" : getString(buttonDetailsResId))));

		buyButton.setOnClickListener(view -> buttonOnClick.run());

		buyButton.requestFocus();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Non-null only when the licensed-lite branch bound the service.
		if (serviceConnection != null)
			AppUtils.unbindServiceSafely(getApplicationContext(), serviceConnection);

		upnpService = null;
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}

		return false;
	}

	@Override
	public void onResume() {
		super.onResume();

		// The flag is consumed on the first resume after the store opened. If the unlocker is
		// still not installed, the activity stays open.
		if (purchasePending) {
			purchasePending = false;
			if (com.evvera.android.bubbleupnp.AppUtils.isUnlockerInstalled()) {
				Intent intent = new Intent();
				intent.putExtra("purchased", true);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		}
	}

	public boolean handleBillingActivityResult(int requestCode, int resultCode, Intent data) {
		// Callers must ensure upnpService is non-null. A false return lets onActivityResult pass
		// the result on to super.
		BillingService billingService = upnpService.getSessionHelper();

		if (billingService == null)
			return false;

		return billingService.handleActivityResult(requestCode, resultCode, data);
	}
}
