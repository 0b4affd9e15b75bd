/*
 * Searches addresses for a typed query in two stages. First, saved addresses from an
 * AddressListModel are matched in memory on the caller's thread. Then, once a background thread
 * has built an authenticated CedarMaps client, the query is geocoded on another thread, and the
 * named results are appended after the saved matches. Results reach the FindPlaces callback
 * through a Handler bound to the thread that constructed the object. The volatile field last holds
 * the newest query, and each stage compares its own query against it so that answers for older
 * keystrokes are dropped.
 */
package ir.telritec.badpa.rest;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.evderio.cedarmapssdk.CedarMaps;
import com.evderio.cedarmapssdk.CedarMapsException;
import com.evderio.cedarmapssdk.CedarMapsFactory;
import com.evderio.cedarmapssdk.auth.OAuth2Token;
import com.evderio.cedarmapssdk.config.Configuration;
import com.evderio.cedarmapssdk.config.ConfigurationBuilder;
import com.google.gson.Gson;

import ir.telritec.badpa.activity.AddressActivity;
import ir.telritec.badpa.model.shipment.AddressListModel;
import ir.telritec.badpa.model.shipment.GeoLocationModel;
import ir.telritec.badpa.util.LogUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class GeoPlaceCedar {

	private static final String TAG = "CEDAR";
	private FindPlaces findPlaces;
	private Context context;
	/**
	 * Both clients are written by the initiate thread and read by run on the caller's thread;
	 * volatile makes those writes visible without locking.
	 */
	private volatile OAuth2Token oAuth2Token;
	private volatile CedarMaps cedarMaps;
	/**
	 * Lowercased newest query, written by run and read by the search thread and the handler.
	 */
	private volatile String last;

	public GeoPlaceCedar(AddressActivity addressActivity) {
		this.context = addressActivity;
		// Returns at once, because the CedarMaps client is built later on its own thread.
		initiate();
	}

	public void run(AddressListModel addressListModel, final String input, FindPlaces findPlaces) {

		if (input == null)
			return;

		// Must be set before search starts, because the search thread stops when its query no
		// longer equals last. Example: typing "ab" and then "abc" quickly makes the "ab" thread
		// see last as "abc" and end.
		this.last = input.toLowerCase();
		this.findPlaces = findPlaces;
		String text = input.toLowerCase();
		ArrayList<AddressListModel.AddressModel> addressModelArrayList = new ArrayList<>();
		// Fills the list in place. The findPlaces field is replaced on every call, so a late
		// answer goes to the newest callback.
		searchLocation(addressModelArrayList, text, addressListModel);

		// If initiate has not finished, or it failed, only the saved matches are found.
		if (oAuth2Token == null || cedarMaps == null) {
			findPlaces.onFind(addressModelArrayList);
			return;
		}

		search(text, addressModelArrayList);
	}

	private void initiate() {
		new Thread() {
			@Override
			public void run() {
				try {
					// The first stage uses the client credentials only to obtain an OAuth2 token.
					Configuration config = new ConfigurationBuilder()
							.setClientId("YOUR_CEDAR_CLIENT_ID")
							.setClientSecret("YOUR_CEDAR_CLIENT_SECRET")
							.build();

					CedarMapsFactory cedarMapsFactory = new CedarMapsFactory(config);

					CedarMaps oauth2 = cedarMapsFactory.getInstance();

					oAuth2Token = oauth2.getOAuth2Token();

					// The second stage builds the geocoding client from the token's access token
					// and type. If either stage throws, the error is logged and cedarMaps stays
					// null, while oAuth2Token may already be set; that is why run checks both.
					Configuration tokenConfig = new ConfigurationBuilder()
							.setOAuth2AccessToken(oAuth2Token.getAccessToken())
							.setOAuth2TokenType(oAuth2Token.getTokenType())
							.setMapId("cedarmaps.streets")
							.build();

					CedarMapsFactory tokenFactory = new CedarMapsFactory(tokenConfig);

					cedarMaps = tokenFactory.getInstance();

				} catch (Exception e) {
					e.printStackTrace();
					LogUtils.log(TAG, e.getMessage(), context);
				}
			}
		}.start();
	}

	private void search(final String input, final ArrayList<AddressListModel.AddressModel> saved) {
		new Thread() {
			@Override
			public void run() {
				try {

					if (input == null)
						return;

					if (last == null)
						return;

					// A newer query was typed before this thread ran. The thread ends without
					// posting a message, so this query gets no callback.
					if (!input.equals(last))
						return;

					JSONObject jsonObject = cedarMaps.geocode(input);

					// -258 is the message code the handler turns into the saved matches and
					// onError(null). It is used for both a null response and a CedarMapsException.
					if (jsonObject == null)
						handler.obtainMessage(-258, new Data(saved, input)).sendToTarget();
					else {
						// A new Message has what equal to 0, so the handler takes its normal path
						// rather than the -258 one.
						Message message = new Message();
						message.obj = createObject(jsonObject, input, saved);
						handler.sendMessage(message);
					}
				} catch (CedarMapsException e) {
					e.printStackTrace();
					handler.obtainMessage(-258, new Data(saved, input)).sendToTarget();
				}
			}
		}.start();
	}

	private void searchLocation(ArrayList<AddressListModel.AddressModel> addressModelArrayList, String input, AddressListModel addressListModel) {

		// A null model, a null array or an empty array leaves the list empty.
		if (addressListModel == null)
			return;

		if (addressListModel.getSaved_addresses() == null)
			return;

		if (addressListModel.getSaved_addresses().length <= 0)
			return;

		for (AddressListModel.AddressModel savedAddress : addressListModel.getSaved_addresses()) {
			// Every saved address is marked type 5, including those that do not match.
			savedAddress.setType(5);
			// The match ignores case only because input is already lowercased. The else-if chain
			// adds each address at most once. Empty input matches any non-null name.
			if (savedAddress.getName() != null && savedAddress.getName().toLowerCase().contains(input))
				addressModelArrayList.add(savedAddress);
			else if (savedAddress.getPhone() != null && savedAddress.getPhone().toLowerCase().contains(input))
				addressModelArrayList.add(savedAddress);
			else if (savedAddress.getGeo_obj() != null && savedAddress.getGeo_obj().getAddress() != null &&
					savedAddress.getGeo_obj().getAddress().toLowerCase().contains(input))
				addressModelArrayList.add(savedAddress);
		}
	}

	/**
	 * Returns Data(null, null) for stale input, which the handler drops. The saved matches come
	 * first, then the results that have a name.
	 */
	private Data createObject(JSONObject jsonObject, String input, ArrayList<AddressListModel.AddressModel> saved) {
		if (input == null)
			return new Data(null, null);

		if (last == null)
			return new Data(null, null);

		if (!input.equals(last))
			return new Data(null, null);

		// This is the same list object that run filled with saved matches, so geocoded results
		// follow them in one list.
		ArrayList<AddressListModel.AddressModel> addressModelArrayList = saved;
		GeoPlace.PlaceModel placeModel = new Gson().fromJson(jsonObject.toString(), GeoPlace.PlaceModel.class);

		if (placeModel == null)
			return new Data(addressModelArrayList, input);

		if (placeModel.getResults() == null)
			return new Data(addressModelArrayList, input);

		for (GeoPlace.PlaceModel.ResultModel resultModel : placeModel.getResults()) {

			if (resultModel != null && resultModel.getName() != null) {

				AddressListModel addressListModel = new AddressListModel();
				AddressListModel.AddressModel addressModel = addressListModel.new AddressModel();
				GeoLocationModel geoLocationModel = new GeoLocationModel();

				addressModel.setName(resultModel.getName());
				geoLocationModel.setKnownName(resultModel.getName());

				if (resultModel.getLocation() != null) {
					// The center is "lat,lng", so "35.7,51.4" sets lat 35.7 and lng 51.4. Any
					// other number of parts leaves both unset.
					String[] center = resultModel.getLocation().getCenter().split(",");
					if (center != null && center.length == 2) {
						addressModel.setLat(Double.valueOf(center[0]));
						addressModel.setLng(Double.valueOf(center[1]));
					}
				}

				String addressText = null;

				String[] localities = resultModel.getComponents().getLocalities();

				if (localities != null && localities.length > 0) {
					// Joins the non-null localities with " ,", so ["A", null, "B"] gives "A ,B".
					for (String locality : localities) {
						if (locality != null) {
							if (addressText != null)
								addressText += " ," + locality;
							else
								addressText = locality;
						}
					}
				}

				geoLocationModel.setAddress(addressText);

				String[] districts = resultModel.getComponents().getDistricts();

				// The display address falls back in this order: joined localities, then the first
				// district, then the result's own address field.
				if (geoLocationModel.getAddress() == null) {
					if (districts != null && districts.length > 0)
						addressText = districts[0];

					geoLocationModel.setAddress(addressText);
				}

				if (geoLocationModel.getAddress() == null)
					geoLocationModel.setAddress(resultModel.getAddress());

				addressModel.setGeo_obj(geoLocationModel);
				addressModelArrayList.add(addressModel);
			}
		}

		return new Data(addressModelArrayList, input);
	}


	public interface FindPlaces {
		void onFind(ArrayList<AddressListModel.AddressModel> addressModelArrayList);

		void onError(String error);
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// For -258, the saved matches are delivered only if their query is still current, and
			// then onError(null) is called whatever the query.
			if (msg.what == -258) {
				if (((Data) msg.obj).getInput().equals(last))
					findPlaces.onFind(((Data) msg.obj).getList());
				findPlaces.onError(null);
				return;
			}

			if (msg.obj == null) {
				findPlaces.onError(null);
				return;
			}

			Data data = (Data) msg.obj;

			// Both fields null is the stale marker from createObject, which is dropped without any
			// callback.
			if (data.getInput() == null && data.getList() == null)
				return;

			if (data.getInput() != null) {
				if (data.getInput().equals(last))
					findPlaces.onFind(data.getList());
			} else
				findPlaces.onError(null);
		}
	};

	/**
	 * Pairs a result list with the query it was built for, so the handler can compare that query
	 * against last.
	 */
	public class Data {

		private ArrayList<AddressListModel.AddressModel> addressModelArrayList;
		private String input;

		public Data(ArrayList<AddressListModel.AddressModel> addressModelArrayList, String input) {
			this.addressModelArrayList = addressModelArrayList;
			this.input = input;
		}

		public ArrayList<AddressListModel.AddressModel> getList() {
			return addressModelArrayList;
		}

		public void setList(ArrayList<AddressListModel.AddressModel> addressModelArrayList) {
			this.addressModelArrayList = addressModelArrayList;
		}

		public String getInput() {
			return input;
		}

		public void setInput(String input) {
			this.input = input;
		}
	}


}
