/*
 * Sends the app's JSON requests to its backend. Each public method builds a URL under
 * Attributes.CONSOLE (sendAck uses BASE_URL), serializes a model with Gson and calls connect.
 * connect checks connectivity, builds a client configured for the Api value, adds a per-call
 * request_id and dispatches by HTTP method. The outcome reaches RestInterface as onResponse,
 * onError or onInternet, and failures are first reported through LogUtils.report. The Context
 * passed to the constructor supplies user data, package info, the certificate resource and
 * connectivity.
 */
package ir.telritec.badpa.rest;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Log;

import com.google.firebase.crash.FirebaseCrash;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;
import cz.msebera.android.httpclient.entity.ByteArrayEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import ir.telritec.badpa.R;
import ir.telritec.badpa.activity.LaunchActivity;
import ir.telritec.badpa.instance.UserInstance;
import ir.telritec.badpa.model.CashToCreditModel;
import ir.telritec.badpa.model.HistoryModel;
import ir.telritec.badpa.model.RatingModel;
import ir.telritec.badpa.model.UpdateModel;
import ir.telritec.badpa.model.shipment.AddressListModel;
import ir.telritec.badpa.model.shipment.DetailModel;
import ir.telritec.badpa.model.shipment.ShipmentModel;
import ir.telritec.badpa.model.user.TokenModel;
import ir.telritec.badpa.model.user.UserModel;
import ir.telritec.badpa.util.LogUtils;
import ir.telritec.badpa.util.MultipleUtil;
import ir.telritec.badpa.util.Utils;

import java.io.InputStream;
import java.security.KeyStore;
import java.util.UUID;

public class Rest {

	public static final String TAG = "REST_USER";
	private Context context;

	public Rest(Context context) {
		this.context = context;
	}

	/**
	 * Builds a new client for each request. ACK uses SyncHttpClient, which runs the request on the
	 * calling thread; every other Api uses the asynchronous client.
	 */
	private AsyncHttpClient getClient(Api api) {
		AsyncHttpClient client;

		if (api != Api.ACK)
			client = new AsyncHttpClient();
		else
			client = new SyncHttpClient();

		// GET and non-GET calls take their timeout and retry settings from separate Attributes
		// constants.
		if (api.getMethod() == Method.GET) {
			client.setTimeout(Attributes.GET_TIME_OUT);
			client.setMaxRetriesAndTimeout(Attributes.GET_RETRY_NUM, Attributes.GET_TIME_OUT);
		} else {
			client.setTimeout(Attributes.POST_TIME_OUT);
			client.setMaxRetriesAndTimeout(Attributes.POST_RETRY_NUM, Attributes.POST_TIME_OUT);
		}

		client.addHeader("APIToken", "YOUR_API_TOKEN");

		// USERToken is added only when a stored user has a token, so signup and login go out with
		// APIToken alone.
		UserModel userModel = UserInstance.getUser(context);
		if (userModel != null && userModel.getToken() != null)
			client.addHeader("USERToken", userModel.getToken());

		// If building the user agent fails, the error is logged and the client is still returned
		// without a custom agent.
		try {
			client.setUserAgent(getAgent(context, api));
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.log("UNABLE_getUserAgent", e.getMessage(), context);
		}

		addSSL(client);

		return client;
	}

	/**
	 * Called by signUser, logUser and versioning so their bodies carry version code, version name,
	 * Play services version, package name, http.agent, ANDROID_ID and the notification token.
	 */
	private void setAgent(UserModel userModel) {
		userModel.setAgent(new UserModel().new AgentModel(
				String.valueOf(getVersion(context)), getBuild(context), getServices(context),
				context.getPackageName(), System.getProperty("http.agent"), getUniqueId(context),
				Utils.getToken(context)
		));
	}

	/**
	 * With version code 12, version name "1.2" and package "pkg", the base agent is
	 * "<http.agent>(versionCode(12); versionName(1.2); packageName(pkg))".
	 */
	public static String getAgent(Context context, Api api) {
		StringBuilder userAgent = new StringBuilder();
		try {
			userAgent.append(System.getProperty("http.agent"))
					.append("(versionCode(").append(getVersion(context)).append(")")
					.append("; ").append("versionName(").append(getBuild(context)).append(")").append("; ")
					.append("packageName(").append(context.getPackageName()).append("))");

			UserModel userModel = UserInstance.getUser(context);

			// Device fields are added only when no user is stored or the call is VERSIONING. With
			// token "t", services "20.1" and id "abc", this appends "(notif_id(t);
			// play_services(20.1); unique_id(abc))". Each null value is skipped.
			if (userModel == null || api == Api.VERSIONING) {
				String notifToken = Utils.getToken(context);
				if (notifToken != null)
					userAgent.append("(notif_id(").append(notifToken).append(")");

				String services = getServices(context);
				if (services != null)
					userAgent.append("; ").append("play_services(").append(services).append(")");

				String uniqueId = getUniqueId(context);
				if (uniqueId != null)
					userAgent.append("; ").append("unique_id(").append(uniqueId).append("))");
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.log("UNABLE_getUserAgent", e.getMessage(), context);
		}

		return userAgent.toString();
	}

	private void addSSL(AsyncHttpClient client) {
		try {
			// Loads a BKS keystore from the raw cert resource and gives the client a socket
			// factory built from it, with strict hostname checking. An exception in the outer
			// block leaves the client's socket factory unchanged.
			KeyStore trustStore = KeyStore.getInstance("BKS");
			InputStream in = context.getResources().openRawResource(R.raw.cert);
			try {
				trustStore.load(in, "atleastsix".toCharArray());
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (in != null)
						in.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			SSLSocketFactory socketFactory = new SSLSocketFactory(trustStore);
			socketFactory.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
			client.setSSLSocketFactory(socketFactory);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true only when an active network exists and reports itself connected.
	 */
	static boolean isConnected(Context context) {
		ConnectivityManager cm =
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

		if (activeNetwork != null && activeNetwork.isConnected())
			return true;

		return false;
	}

	private void connect(Api api, final String url, final String request, final RestInterface restInterface) {

		// Without a network, only onInternet is called and no request is sent.
		if (!isConnected(context)) {
			restInterface.onInternet();
			return;
		}

		AsyncHttpClient client = getClient(api);

		ByteArrayEntity entity = null;

		// A null request gives a null entity, so calls such as getCash and getOrder send no body.
		// If encoding fails, the entity also stays null and the request still goes out.
		if (request != null) {
			try {
				entity = new ByteArrayEntity(request.getBytes("UTF-8"));
				entity.setContentType(new BasicHeader("Content-Type", "application/json"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		final String finalUrl, uuid;
		// A fresh UUID for each call. It is added to the URL and passed to logError, so a failure
		// report can be matched to its request.
		uuid = UUID.randomUUID().toString();

		finalUrl = addRequestId(url, uuid);

		AsyncHttpResponseHandler asyncHttpResponseHandler = new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				logResponse(responseBody, finalUrl, restInterface);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				logError(statusCode, error, responseBody, context, restInterface, request, finalUrl, uuid);
			}
		};

		switch (api.getMethod()) {
			case GET: {
				client.get(context, finalUrl, entity, "application/json",
						asyncHttpResponseHandler);
				break;
			}
			case PUT: {
				client.put(context, finalUrl, entity, "application/json",
						asyncHttpResponseHandler);
				break;
			}
			case POST: {
				client.post(context, finalUrl, entity, "application/json",
						asyncHttpResponseHandler);
				break;
			}
			case DELETE: {
				client.delete(context, finalUrl, entity, "application/json", asyncHttpResponseHandler);
				break;
			}
		}

		Log.d(TAG, "(connect)  " + finalUrl + "   " + request);
	}

	/**
	 * Adds a slash only when the URL lacks one: "/user_login" becomes
	 * "/user_login/?request_id=<uuid>", and "/order/5/" becomes "/order/5/?request_id=<uuid>".
	 * This also applies to the external URL given to getVehicleIcon.
	 */
	private static String addRequestId(String url, String uuid) {
		return url.endsWith("/") ? url + "?request_id=" + uuid : url + "/?request_id=" + uuid;
	}

	public void signUser(UserModel userModel, final RestInterface restInterface) {
		String url = Attributes.CONSOLE + "/user_signup";
		setAgent(userModel);
		connect(Api.SIGN_UP, url, new Gson().toJson(userModel), restInterface);
	}

	public void logUser(UserModel userModel, final RestInterface restInterface) {
		String url = Attributes.CONSOLE + "/user_login";
		setAgent(userModel);
		connect(Api.LOG_IN, url, new Gson().toJson(userModel), restInterface);
	}

	public void smsVerify(UserModel userModel, final RestInterface restInterface, String sms_code) {
		userModel.setSms_code(sms_code);
		String url = Attributes.CONSOLE + "/sms_verify";
		connect(Api.VERIFY, url, new Gson().toJson(userModel), restInterface);
	}

	public void refreshToken(String token, String gId, UserModel userModel, final RestInterface restInterface) {
		String url = Attributes.CONSOLE + "/token_update";
		// The body holds only the notification token and gId from TokenModel.
		connect(Api.TOKEN, url, new Gson().toJson(new TokenModel(token, gId)), restInterface);
	}

	public void getHistory(UserModel userModel, final RestInterface restInterface) {
		String url = Attributes.CONSOLE + "/user_history";
		connect(Api.HISTORY, url, new Gson().toJson(new HistoryModel(getVersion(context))), restInterface);
	}

	public void getCost(String voucher_code, UserModel userModel, DetailModel detailModel, final RestInterface restInterface) {
		String url = Attributes.CONSOLE + "/price_enquiry";
		// Copies only the voucher, receiver phone, pricing flag and both coordinate pairs into a
		// new DetailModel, so other detail fields stay out of the body and the caller's model is
		// not changed.
		DetailModel pricingCopy = new DetailModel();
		pricingCopy.setVoucher_code(voucher_code);
		pricingCopy.setReceiver_cellphone(detailModel.getReceiver_cellphone());
		pricingCopy.setCustomer_pricing(detailModel.getCustomer_pricing());
		pricingCopy.setSender_lat(detailModel.getSender_lat());
		pricingCopy.setSender_lng(detailModel.getSender_lng());
		pricingCopy.setReceiver_lat(detailModel.getReceiver_lat());
		pricingCopy.setReceiver_lng(detailModel.getReceiver_lng());
		String request = new Gson().toJson(pricingCopy);
		Log.d("Price Enquiry ", request);
		connect(Api.PRICE, url, request, restInterface);
	}

	public void getAddresses(UserModel userModel, final RestInterface restInterface, boolean faved) {
		String url;
		// The plain list is a POST with the version in the body; bookmarks are a GET to the
		// bookmarks path with no body.
		if (!faved)
			url = Attributes.CONSOLE + "/user_addresses";
		else
			url = Attributes.CONSOLE + "/user/bookmarks/";

		if (!faved)
			connect(Api.ADDRESS_LIST_POST, url, new Gson().toJson(new HistoryModel(getVersion(context))), restInterface);
		else
			connect(Api.ADDRESS_LIST_GET, url, null, restInterface);
	}

	public void addRequest(ShipmentModel shipmentModel, UserModel userModel, final RestInterface restInterface) {
		String url = Attributes.CONSOLE + "/ride_request";
		// A Gson round trip makes a deep copy, so setBaseRide and the test flag change only what
		// is sent, not the caller's shipment.
		ShipmentModel shipmentCopy = new Gson().fromJson(new Gson().toJson(shipmentModel), ShipmentModel.class);
		MultipleUtil.setBaseRide(shipmentCopy);
		if (LaunchActivity.IS_TEST)
			shipmentCopy.setIs_test(1);
		connect(Api.REQUEST, url, new Gson().toJson(shipmentCopy), restInterface);
	}

	public void updateShipment(UserModel userModel, final RestInterface restInterface, String order_code) {
		String url = Attributes.CONSOLE + "/order_loc_request";
		connect(Api.UPDATE, url, new Gson().toJson(new UpdateModel(order_code)), restInterface);
	}

	public void cancelRide(UserModel userModel, final RestInterface restInterface, String order_code) {
		String url = Attributes.CONSOLE + "/cancel_order";
		connect(Api.CANCEL, url, new Gson().toJson(new UpdateModel(order_code)), restInterface);
	}

	public void complaint(String reason, UserModel userModel, final RestInterface restInterface, String order_code) {
		String url = Attributes.CONSOLE + "/order_complaint";
		UpdateModel updateModel = new UpdateModel(order_code);
		updateModel.setOrder_code(order_code);
		updateModel.setReason(reason);
		connect(Api.COMPLAINT, url, new Gson().toJson(updateModel), restInterface);
	}

	public void updateUser(UserModel userModel, final RestInterface restInterface, String cell, String name, String email) {
		String url = Attributes.CONSOLE + "/user_profile_edit";
		// Only name and email are sent in the body.
		connect(Api.USER, url, new Gson().toJson(new UpdateModel(name, email)), restInterface);
	}

	public void getCash(UserModel userModel, final RestInterface restInterface) {
		String url = Attributes.CONSOLE + "/balance_enquiry";
		connect(Api.CASH, url, null, restInterface);
	}

	public void getCallCenter(UserModel userModel, final RestInterface restInterface) {
		String url = Attributes.CONSOLE + "/center_details";
		connect(Api.CALL_CENTER, url, null, restInterface);
	}

	public void versioning(UserModel userModel, RestInterface restInterface) {
		String url = Attributes.CONSOLE + "/handshake";
		// Writes the version and agent into the caller's UserModel before serializing it, so the
		// caller sees these changes.
		userModel.setVersion(getVersion(context));
		setAgent(userModel);
		connect(Api.VERSIONING, url, new Gson().toJson(userModel), restInterface);
	}

	public void sendRating(UserModel userModel, int rate, String order_code, final RestInterface restInterface) {
		String url = Attributes.CONSOLE + "/rating";
		connect(Api.RATE, url, new Gson().toJson(new RatingModel(order_code, rate)), restInterface);
	}

	public void getOrder(UserModel userModel, final RestInterface restInterface, String order_code) {
		String url = Attributes.CONSOLE + "/order/" + order_code + "/";
		connect(Api.ORDER, url, null, restInterface);
	}

	public void cashToCredit(UserModel userModel, String order_code, final RestInterface restInterface) {
		String url = Attributes.CONSOLE + "/order/change-payment";
		connect(Api.TO_CREDIT, url, new Gson().toJson(new CashToCreditModel(order_code)), restInterface);
	}

	public void getSignature(String signature, RestInterface restInterface) {
		String url = Attributes.CONSOLE + "/order/" + signature + "/upload-signature-picture";
		connect(Api.SIGNATURE, url, null, restInterface);
	}

	public void getVehicleIcon(String logo_url, RestInterface restInterface) {
		connect(Api.VEHICLE_ICON, logo_url, null, restInterface);
	}

	public void addAddress(UserModel userModel, AddressListModel.AddressModel addressModel, RestInterface restInterface, boolean isLoaded) {
		String url;
		// An address that is already loaded is updated with PUT at its own id; otherwise it is
		// created with POST to the collection.
		if (isLoaded)
			url = Attributes.CONSOLE + "/user/bookmarks/" + addressModel.getId() + "/";
		else
			url = Attributes.CONSOLE + "/user/bookmarks/";

		if (isLoaded)
			connect(Api.ADDRESS_PUT, url, new Gson().toJson(addressModel), restInterface);
		else
			connect(Api.ADDRESS_POST, url, new Gson().toJson(addressModel), restInterface);
	}

	public void sendAck(String ack, RestInterface restInterface) {
		UserModel user = UserInstance.getUser(context);
		// Without a stored user token, this returns without calling any RestInterface method.
		if (user == null || user.getToken() == null)
			return;
		// The user token is part of the URL path, and because ACK uses the sync client, this call
		// blocks the calling thread.
		String url = Attributes.BASE_URL + "/analytics/ws/" + ack
				+ "/" + user.getToken();
		connect(Api.ACK, url, null, restInterface);
	}

	/**
	 * The switch in connect handles all four values; Api.getMethod decides which one applies.
	 */
	enum Method {
		GET, POST, PUT, DELETE
	}

	private static void logError(int statusCode, Throwable throwable, byte[] responseBody, Context context, RestInterface restInterface, String request, String finalUrl, String uuid) {

		// The report is sent before the callback, and it includes the request body, URL and
		// request id.
		LogUtils.report(context, statusCode, throwable, responseBody, request, finalUrl, uuid);

		String response = null;

		if (responseBody != null && responseBody.length > 0) {
			try {
				// Decodes with the platform default charset. A null or empty body makes the
				// callback receive null.
				response = new String(responseBody);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Log.d(TAG, "(error)  " + finalUrl + "   " + response);
		if (throwable != null)
			Log.d(TAG, "(error)  " + finalUrl + "   " + throwable.getMessage());
		restInterface.onError(response);
	}

	private void logResponse(byte[] responseBody, String finalUrl, RestInterface restInterface) {
		String response = null;
		if (responseBody != null && responseBody.length > 0) {
			try {
				// An empty or missing success body reaches onResponse as null.
				response = new String(responseBody);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Log.d(TAG, "(success)  " + finalUrl + "   " + response);
		restInterface.onResponse(response);
	}

	private static int getVersion(Context context) {
		// Returns 0 when the package cannot be found; that value then goes into the agent and the
		// request bodies.
		int version = 0;
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			FirebaseCrash.report(e);
			e.printStackTrace();
		}
		return version;
	}

	private static String getBuild(Context context) {
		String versionName = "not available";
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			FirebaseCrash.report(e);
			e.printStackTrace();
		}
		return versionName;
	}

	private static String getUniqueId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}

	private static String getServices(Context context) {
		// Returns null when Google Play services is not installed, and getAgent then leaves out
		// play_services.
		String versionName = null;
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
			versionName = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			FirebaseCrash.report(e);
			e.printStackTrace();
		}
		return versionName;
	}


}
