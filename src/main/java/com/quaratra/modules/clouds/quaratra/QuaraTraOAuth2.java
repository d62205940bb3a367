/*
 * Provides the shared request plumbing for the QuaraTra clients: a bearer token kept in DBHelper,
 * the lazily built Retrofit service, and helpers that turn replies into text, JSON and user-facing
 * error messages. getToken reads the stored Token and calls verify when it is missing, empty or
 * expired. verify signs in with credentials from the owning service or activity and stores the
 * result through saveTokenToDB. Subclasses call getHeaderToken or getObservableHeaderToken before
 * each request. They pass each reply once through getBodyString, then through getBodyJson and
 * getMassageFromBodyJson.
 */
package com.quaratra.modules.clouds.quaratra;

import android.content.Context;
import android.os.AsyncTask;

import com.chuckerteam.chucker.api.ChuckerInterceptor;
import com.quaratra.R;
import com.quaratra.application.activities.MainActivity;
import com.quaratra.application.manager.DBHelper;
import com.quaratra.application.model.Token;
import com.quaratra.application.model.VerifiedUser;
import com.quaratra.application.service.QuaraTraService;
import com.quaratra.modules.clouds.callbacks.IOAuth2;
import com.quaratra.utils.Constants;
import com.quaratra.utils.PreferenceManager;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import io.reactivex.Observable;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import okio.Buffer;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Base for the QuaraTra clients. It caches the Token under cloud id 666, refreshes it by signing
 * in again once it expires, and builds the shared Retrofit service.
 */
public class QuaraTraOAuth2 implements IOAuth2 {
	private static final String TAG = "CloudCloutOAuth2";
	protected Context mContext;

	private static final String API = "api.vault-host.example";
	private static final String PROTOCOL_HTTPS = "https://";
	/**
	 * This address is passed to PreferenceManager.getCustomServer as its second argument when the
	 * service is built.
	 */
	private static final String BASE_API_URL = PROTOCOL_HTTPS + API;


	/**
	 * These are the JSON keys that getMassageFromBodyJson reads from reply bodies to build an
	 * error text.
	 */
	private static final String KEY_RESPONSE_ERROR = "error";
	private static final String KEY_RESPONSE_ERROR_CODE = "errorCode";
	private static final String KEY_RESPONSE_MSG = "message";
	private static final String KEY_RESPONSE_REASON = "reason";

	/**
	 * Created on first use by getApiService and reused afterwards. The base URL is read only at
	 * that moment, so a later change of custom server does not reach an existing instance.
	 */
	private QuaraTraApiService retrofitService;

	QuaraTraOAuth2(Context context) {
		mContext = context;
	}

	/**
	 * When signing in fails, getToken returns "-1", so the request is still sent, with the header
	 * "Bearer -1".
	 */
	String getHeaderToken() {
		return "Bearer " + getToken();
	}

	/**
	 * fromCallable defers getToken until subscription, so it runs on whichever scheduler the
	 * subscriber chooses, such as io in getSortedFileList.
	 */
	Observable<String> getObservableHeaderToken() {
		return Observable.fromCallable(this::getToken)
				.map(s -> "Bearer " + s);
	}

	/**
	 * Synchronized on this instance, so a second caller waits while the first signs in and then
	 * finds the fresh token in the database. A token counts as expired once the current time in
	 * epoch milliseconds reaches expires_time.
	 */
	@Override
	public synchronized String getToken() {
		String accessToken;
		Token token = DBHelper.getInstance(mContext).getToken(Constants.CLOUD_ID_CLOUD_CLOUT);
		if (token != null && token.getAccess_token() != null && !token.getAccess_token().isEmpty()) {
			accessToken = token.getAccess_token();
			long tokenExpireTime = token.getExpires_time();
			if (System.currentTimeMillis() >= tokenExpireTime) {
				accessToken = verify();
			}
		} else {
			accessToken = verify();
		}
		return accessToken;
	}

	@Override
	public String verify() {
		// "-1" is the result when no credentials are available, the reply is not 200, an I/O error
		// occurs or the wait is interrupted.
		String verificationToken = "-1";
		VerifiedUser verifiedUser = null;
		// Only QuaraTraService and MainActivity can supply credentials; any other context yields
		// "-1".
		if (mContext instanceof QuaraTraService) {
			verifiedUser = ((QuaraTraService) mContext).getUserForVerifyToken();
		} else if (mContext instanceof MainActivity) {
			verifiedUser = ((MainActivity) mContext).getUserForVerifyToken();
		}
		if (verifiedUser != null) {
			try {
				VerifiedUser finalVerifiedUser = verifiedUser;
				// The AsyncTask runs the sign-in on a background thread while get() blocks the
				// caller until it finishes, so verify returns its result synchronously.
				verificationToken = new AsyncTask<Void, String, String>() {
					@Override
					protected String doInBackground(Void... voids) {
						String verificationToken = "-1";
						Call<ResponseBody> call = getApiService().signIN(finalVerifiedUser);
						Response<ResponseBody> response;
						try {
							response = call.execute();
							int code = response.code();
							String bodyString = getBodyString(response);
							// Only a 200 reply is saved, and its JSON must carry access_token and
							// expires_in.
							if (response.isSuccessful() & code == 200) {
								verificationToken = saveTokenToDB(getBodyJson(bodyString));
							}
						} catch (IOException e) {
							e.printStackTrace();
						}

						return verificationToken;
					}
				}.execute().get();
			} catch (InterruptedException | ExecutionException e) {
				e.printStackTrace();
			}
		}
		return verificationToken;
	}

	String saveTokenToDB(JsonObject jsonObject) {
		Token token = new Token();
		token.setCloud_id(Constants.CLOUD_ID_CLOUD_CLOUT);
		token.setAccess_token(jsonObject.get("access_token").getAsString());
		// expires_in is in seconds. For example, 3600 gives an expiry 3,600,000 ms after now.
		long expires_time = System.currentTimeMillis() + jsonObject.get("expires_in").getAsLong() * 1000;
		token.setExpires_time(expires_time);
		// The token is stored under the same cloud id that getToken reads back.
		DBHelper.getInstance(mContext).addToken(token);
		return token.getAccess_token();
	}

	protected QuaraTraApiService getApiService() {
		if (retrofitService == null) {
			return createRetrofitService();
		} else {
			return retrofitService;
		}
	}

	/**
	 * The Gson converter and the RxJava2 call adapter let the interface return parsed types and
	 * Observables as well as plain Calls.
	 */
	private QuaraTraApiService createRetrofitService() {
		retrofitService = new Retrofit.Builder()
				.baseUrl(PreferenceManager.getCustomServer(mContext, BASE_API_URL))
				.addConverterFactory(GsonConverterFactory.create())
				.addCallAdapterFactory(RxJava2CallAdapterFactory.create())
				.client(getOkHttpClient())
				.build()
				.create(QuaraTraApiService.class);

		return retrofitService;
	}

	private OkHttpClient getOkHttpClient() {

		// Sets 15-second connect, read and write timeouts. The Chucker interceptor records each
		// call so it can be inspected in the app.
		return new OkHttpClient.Builder()
				.connectTimeout(15, TimeUnit.SECONDS)
				.readTimeout(15, TimeUnit.SECONDS)
				.writeTimeout(15, TimeUnit.SECONDS)
				.addInterceptor(new ChuckerInterceptor(mContext))
				.build();
	}

	String getBodyString(Response<ResponseBody> response) {
		// Starts with the localized default message, which is returned when neither body can be
		// read. ResponseBody.string() consumes the stream, so each response must pass through here
		// only once, and callers reuse the returned text.
		String body = mContext.getString(R.string.server_no_reason_error_massage);
		try {
			if (response.isSuccessful() && response.body() != null) {
				body = response.body().string();
			} else if (response.errorBody() != null) {
				body = response.errorBody().string();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return body;
	}

	/**
	 * A body that is not a JSON object, such as a proxy's HTML page or the default message, gives
	 * null, which getMassageFromBodyJson turns into the default message.
	 */
	JsonObject getBodyJson(String bodyString) {
		try {
			return new Gson().fromJson(bodyString, JsonObject.class);
		} catch (JsonSyntaxException e) {
			return null;
		}
	}

	String getMassageFromBodyJson(JsonObject jsonBody) {
		String errMsg;
		String defaultErrMsg = mContext.getString(R.string.server_no_reason_error_massage);
		if (jsonBody == null) {
			return defaultErrMsg;
		}
		// An errorCode maps to a localized string and takes precedence. Otherwise reason beats
		// message, which beats error, which beats the default. Example:
		// {"error":"e","message":"m"} yields "m".
		if (jsonBody.has(KEY_RESPONSE_ERROR_CODE)) {
			String errCode = jsonBody.get(KEY_RESPONSE_ERROR_CODE).getAsString();
			errMsg = getMessageByErrorCode(errCode);
		} else {
			String errValue = defaultErrMsg;
			if (jsonBody.has(KEY_RESPONSE_ERROR)) {
				errValue = jsonBody.get(KEY_RESPONSE_ERROR).getAsString();
			}
			errValue = jsonBody.has(KEY_RESPONSE_MSG) ? jsonBody.get(KEY_RESPONSE_MSG).getAsString() : errValue;
			errValue = jsonBody.has(KEY_RESPONSE_REASON) ? jsonBody.get(KEY_RESPONSE_REASON).getAsString() : errValue;
			errMsg = errValue;
		}
		return errMsg;
	}

	private String getMessageByErrorCode(String errCode) {
		// Constants.getMessageId maps the server's code to a string resource id, which is then
		// resolved in this context.
		int errMsgID = Constants.getMessageId(errCode);
		return mContext.getString(errMsgID);
	}

	/**
	 * Writes the request body into an okio Buffer and reads it back as UTF-8. A null body gives ""
	 * and a write failure gives a fixed text.
	 */
	protected String bodyToString(RequestBody requestBody) {
		try {
			Buffer buffer = new Buffer();
			if (requestBody != null) {
				requestBody.writeTo(buffer);
			} else {
				return "";
			}
			return buffer.readUtf8();
		} catch (IOException e) {
			return "bodyToString() - did not work";
		}
	}
}
