package com.lorberia.sdk.connection;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.util.Log;

import com.lorberia.sdk.WearableConstants;
import com.lorberia.sdk.data.AudioMetadataTag;
import com.lorberia.sdk.data.BlobCache;
import com.lorberia.sdk.data.ProgressInputStream;
import com.lorberia.sdk.data.audio.AACUtils;
import com.lorberia.sdk.data.audio.Mp3Utils;
import com.lorberia.sdk.data.audio.UtilsBase;
import com.lorberia.sdk.data.images.JpegUtils;
import com.lorberia.sdk.data.images.PeakColorUtils;
import com.lorberia.sdk.tasks.IProgressUpdate;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class DeviceConnection {
	private String _address;
	private ISideLinkSecurityHandler _security;
	private int _port;
	private int _lastStatusCode;

	/**
	 * Creates a new device connection with the specified device.
	 * 
	 * @param address
	 *            The address of the device to connect to
	 * @param port
	 *            The port used to communicate with the device
	 * @param security
	 *            An {@link ISideLinkSecurityHandler} used to authenticate the
	 *            conncetion
	 */
	public DeviceConnection(String address, int port, ISideLinkSecurityHandler security) {
		_address = address;
		if (_address == null) {
			_address = "airstash.";
		}
		_port = port;
		_security = security;
		_lastStatusCode = WearableConstants.HTTP_OK;
	}

	/**
	 * Specifies the IP address of the device we wish to connect to.
	 * 
	 * @param ipAddress
	 *            The IP address of the device
	 */
	public void setAddress(String ipAddress) {
		if ((ipAddress != null) && (ipAddress.length() != 0)) {
			_address = ipAddress;
		} else if ((_address == null) || (ipAddress == null) || (ipAddress.length() <= 0)) {
			_address = "airstash.";
		}
	}

	/**
	 * Specified the port used to communicate with the device.
	 * 
	 * @param port
	 *            The comminication port
	 */
	public void setPort(int port) {
		_port = port;
	}

	/**
	 * Gets the status code returned from the last communication with the
	 * device.
	 * 
	 * @return The status code.
	 */
	public int getStatusCode() {
		return _lastStatusCode;
	}

	/**
	 * Gets the communication protocol we are using (http only right now).
	 * 
	 * @return The communication protocol
	 */
	@SuppressWarnings("static-method")
	private String getProtocol() {
		return "http://";
	}

	/**
	 * Gets the Ip address of the device we are connecting to.
	 * 
	 * @return The IP address of the device
	 */
	public String getAddress() {
		return _address;
	}

	/**
	 * Getes the port used to communicate with the device
	 * 
	 * @return The port
	 */
	public int getPort() {
		return _port;
	}

	/**
	 * Gets a configured HTTP client to communicate with the device.
	 * 
	 * @param savingSettings
	 *            whether ot not the request is the result of saving device
	 *            settings or not.
	 * @param isLongTimeOut
	 *            whether to use a ten times longer timeout.
	 * @return The configured HTTP Client
	 */
	private HttpClient getHTTPClient(boolean savingSettings, boolean isLongTimeOut) {

		int timeoutMS = 60000/3;
		if (isLongTimeOut) {
		    timeoutMS *= 10;
		}
		DefaultHttpClient httpClient;
		try {

			// Create and configure the connection used to communicate with the
			// device
			// We use a multi-threaded connection manager because the main
			// activity and the connection status thread both utilize the HTTP
			// protocol
			HttpParams params = new BasicHttpParams();

			// Sets up the HTTP protocol parameters
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");
			HttpProtocolParams.setUseExpectContinue(params, true);
			HttpConnectionParams.setStaleCheckingEnabled(params, false);
			int timeout = timeoutMS;
			HttpConnectionParams.setConnectionTimeout(params, timeout);
			HttpConnectionParams.setSoTimeout(params, timeout);
			HttpConnectionParams.setSocketBufferSize(params, 16 * 1024);

			// Clear any proxy which might be set
			ConnRouteParams.setDefaultProxy(params, ConnRouteParams.NO_HOST);

			// Register the HTTP protocol scheme
			SchemeRegistry schReg = new SchemeRegistry();
			schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), getPort()));

			// Create a thread safe client connection manager configured with
			// our protocol schemes
			ClientConnectionManager conMgr = new ThreadSafeClientConnManager(params, schReg);

			// Create the HTTP client
			httpClient = new DefaultHttpClient(conMgr, params);

			if (_security.willNeedSecurity(savingSettings)) {
				httpClient.getCredentialsProvider().setCredentials(
						new AuthScope(_address, _port),
						new UsernamePasswordCredentials(_security.getUserName(), _security
								.getPassword()));
			}
		} catch (Exception ex) {
			// If there is a problem creating the custom client just use
			// defaults
			Log
					.e("Wearable",
							"DeviceConnection::getHTTPClient() - Http client exception - "
									+ ex.toString());
			httpClient = new DefaultHttpClient();
		}
		return httpClient;
	}

	/**
	 * Ensures the date header is set properly on a request.
	 * 
	 * @param request
	 *            The request
	 */
	@SuppressWarnings("static-method")
	private void addDateHeader(HttpRequestBase request) {
		String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);
		Date now = new Date();
		int rawOffset = now.getTimezoneOffset() * -1;

		int tzHours = rawOffset / 60;
		rawOffset = rawOffset < 0 ? -rawOffset : rawOffset;
		int tzMinutes = rawOffset % 60;
		String headerDateString = sdf.format(now);
		headerDateString += String.format(Locale.US, "%+03d%02d", tzHours, tzMinutes);
		Log.d("Wearable", "DeviceConnection::addDateHeader() - Date header "
				+ "X-Airstash-Date" + " - " + headerDateString);
		request.addHeader("X-Airstash-Date", headerDateString);
	}

	/**
	 * Communicates an HTTP request to the device.
	 * 
	 * @param request
	 *            The HTTP request
	 * @param savingSettings
	 *            whether or not this request is for saving settings or not.
	 * @return The HTTP response, or null if the request failed
	 */
	private HttpResponse doHttpAction(HttpRequestBase request, boolean savingSettings, boolean isLongTimeOut) {
		return doHttpActionInternal(request, false, savingSettings, isLongTimeOut);
	}

	/**
	 * Used to recursivly communicate via an HTTP request to the device.
	 * 
	 * @param request
	 *            The HTTP request
	 * @param bSecondAttempt
	 *            Whether this is the first or second recursive attempt.
	 * @param savingSettings
	 *            whether or not this request is for saving settings or not.
	 * @return The HTTP response, or null if the request failed
	 */
	private HttpResponse doHttpActionInternal(HttpRequestBase request, boolean bSecondAttempt,
			boolean savingSettings, boolean isLongTimeOut) {
		HttpResponse resp;
		HttpContext httpContext = new BasicHttpContext();
		HttpClient httpClient = getHTTPClient(savingSettings, isLongTimeOut);
		addDateHeader(request);

		Log.d("Wearable", "DeviceConnection::doHttpAction() - Sending Request: "
				+ request.getURI().toString());
		try {
			resp = httpClient.execute(request, httpContext);
			int statusCode = getStatusCode(resp);

			// Didn't authenticate
			if ((statusCode == WearableConstants.HTTP_NO_AUTH_401) && (_security.willNeedSecurity(savingSettings))) {
				_security.securityFailed();
			}
			if (resp.getEntity() != null) resp.setEntity(new org.apache.http.entity.BufferedHttpEntity(resp.getEntity()));
		} catch (ClientProtocolException e) {
			Log.e("Wearable",
					"DeviceConnection::doHttpAction() - Http client protocol exception - " + e);
			_lastStatusCode = WearableConstants.HTTP_UNKNOWN;
			resp = null;
		} catch (ConnectTimeoutException e) {
			Log.e("Wearable", "DeviceConnection::doHttpAction() - Timeout exception - "
					+ e.toString());
			_lastStatusCode = WearableConstants.HTTP_TIMEOUT;
			resp = null;
		} catch (UnknownHostException e) {
			Log.e("Wearable",
					"DeviceConnection::doHttpAction() - Unknown host exception - " + e.toString());
			if (bSecondAttempt) {
				_lastStatusCode = WearableConstants.HTTP_UNKNOWN;
				resp = null;
			} else {
				resp = doHttpActionInternal(request, true, savingSettings, isLongTimeOut);
			}
		} catch (IOException e) {
			Log.e("Wearable", "DeviceConnection::doHttpAction() - IO exception - " + e.toString());
			_lastStatusCode = WearableConstants.HTTP_UNKNOWN;
			resp = null;
		} catch (RuntimeException e) {
			Log.e("Wearable", "DeviceConnection::doHttpAction() - Runtime exception - " + e.toString());
			_lastStatusCode = WearableConstants.HTTP_UNKNOWN;
			resp = null;
		} finally {
			if ((httpClient != null) && (httpClient.getConnectionManager() != null)) {
				httpClient.getConnectionManager().shutdown();
			}
		}
		return resp;
	}

	/**
	 * Gets the protocol, IP address, and port of the device.
	 * 
	 * @return The protocol, IP address, and port of the device (i.e.
	 *         http://192.168.1.02:80)
	 */
	private String getUrlBase() {
		return getProtocol() + getAddress() + ":" + getPort();
	}

	/**
	 * Processes the HTTP request.
	 * 
	 * @param path
	 *            The path for the HTTP request
	 * @param savingSettings
	 *            whether this request is to save device settings or not.
	 * @return The response from the HTTP request
	 */
	private HttpResponse doRequestInternal(String path, boolean savingSettings, boolean isLongTimeOut) {
		HttpGet httpget = new HttpGet(getUrlBase() + path);
		return doHttpAction(httpget, savingSettings, isLongTimeOut);
	}

	/**
	 * Gets the status code for the last request.
	 * 
	 * @param resp
	 *            The last http response.
	 * @return The status code
	 */
	private int getStatusCode(HttpResponse resp) {
		_lastStatusCode = resp.getStatusLine().getStatusCode();
		Log.d("Wearable", "DeviceConnection::getStatusCode() - Status Code: "
				+ _lastStatusCode);
		return _lastStatusCode;
	}

	/**
	 * Retrieves device settings in the form of an XML string
	 * 
	 * @return The settings XML string
	 */
	public String getSettings() {
		String settingsStr = null;
		URL url;
		try {
			String urlStr = encodeUrl(getUrlBase() + "/settings.xml");
			url = new URL(encodeUrl(urlStr));
			URLConnection uc = url.openConnection();

			ByteArrayOutputStream total = new ByteArrayOutputStream();
			BufferedInputStream reader = new BufferedInputStream(uc.getInputStream());
			byte[] contents = new byte[1024];

			int bytesRead = 0;
			try {
				while ((bytesRead = reader.read(contents)) != -1) {
					total.write(contents, 0, bytesRead);
				}
			} finally {
				reader.close();
			}
			settingsStr = total.toString();
			if (settingsStr != null) {
				_lastStatusCode = WearableConstants.HTTP_OK;
				Log.d("Wearable", "DeviceConnection::getSettings() - Valid Response Data. ");
				return settingsStr;
			}
			_lastStatusCode = WearableConstants.HTTP_UNKNOWN;

		} catch (IOException ex) {
			_lastStatusCode = WearableConstants.HTTP_UNKNOWN;
			Log.e("Wearable", "DeviceConnection::getSettings() - IOException -->" + ex);
		}
		return null;
	}
	
	public String getLicenseText(){
	    String settingsStr = null;
        URL url;
        try {
            String urlStr = encodeUrl(getUrlBase() + "/static/licenses.txt");
            url = new URL(encodeUrl(urlStr));
            URLConnection uc = url.openConnection();
            if(_security.willNeedSecurity(false)){
                DeviceAuth auth = new DeviceAuth();
                uc = auth.tryAuth((HttpURLConnection)uc, _security.getUserName(), _security.getPassword());
            }

            StringBuilder total = new StringBuilder();
            BufferedInputStream reader = new BufferedInputStream(uc.getInputStream());
            byte[] contents = new byte[1024];

            int bytesRead = 0;
            try {
                while ((bytesRead = reader.read(contents)) != -1) {
                    settingsStr = new String(contents, 0, bytesRead);
                    total.append(settingsStr);
                }
            } finally {
                reader.close();
            }
            settingsStr = total.toString();
            if (settingsStr != null) {
                _lastStatusCode = WearableConstants.HTTP_OK;
                Log.d("Wearable", "DeviceConnection::getLicenseText() - Valid Response Data. ");
                return settingsStr;
            }
            _lastStatusCode = WearableConstants.HTTP_UNKNOWN;

        }catch (DeviceAuth.AuthenticationException ax){
            _lastStatusCode = WearableConstants.HTTP_UNKNOWN;
            Log.e("Wearable", "DeviceConnection::getLicenseText() - Authentication error getting input stream!");
        } catch (IOException ex) {
            _lastStatusCode = WearableConstants.HTTP_UNKNOWN;
            Log.e("Wearable", "DeviceConnection::getLicenseText() - IOException -->" + ex);
        }
        return null;
	}

	/**
	 * Sends an HTTP request to turn the AirStash SideLink on or off
	 * 
	 * @param enable
	 *            Whether to enable (true) or disable (false) SideLink.
	 * @return The response String from the AirStash if successful, otherwise
	 *         null
	 */
	public String enableSideLink(boolean enable) {

		HttpPost httppost = new HttpPost(getUrlBase() + "/settings.xml");

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("sidelinken", enable ? "true" : "false"));
		UrlEncodedFormEntity entity;

		try {
			entity = new UrlEncodedFormEntity(nameValuePairs);
			httppost.setEntity(entity);

			Scanner sx = new Scanner(entity.getContent());
			String x = sx.useDelimiter("\\A").next();
			Log.d("Wearable", "DeviceConnection::enableSideLink() - Form data: " + x);
			sx.close();
		} catch (UnsupportedEncodingException e) {
			Log.e("Wearable",
					"DeviceConnection::enableSideLink() - Error encoding http form data: " + e);
			return null;
		} catch (IOException e) {
			Log.e("Wearable",
					"DeviceConnection::enableSideLink() - Error encoding http form data: " + e);
			return null;
		}

		HttpResponse resp = doHttpAction(httppost, false, false);

		String s = null;
		if ((resp != null) && (_lastStatusCode == WearableConstants.HTTP_OK)) {
			BasicResponseHandler h = new BasicResponseHandler();
			try {
				s = h.handleResponse(resp);
				if (s != null) {
					Log.d("Wearable",
							"DeviceConnection::enableSideLink() - Valid Response Data. ");
				}
			} catch (HttpResponseException e) {
				_lastStatusCode = e.getStatusCode();
				Log.e("Wearable",
						"DeviceConnection::enableSideLink() - Http Response exception - "
								+ e.toString());
			} catch (IOException e) {
				Log.e("Wearable",
						"DeviceConnection::enableSideLink() - IO exception - " + e.toString());
			}
		}
		return s;
	}
	
	/**
	 * Sends an HTTP request to turn the AirStash AP Mode on or off
	 * 
	 * @param enable
	 *            Whether to enable (true) or disable (false) AP Mode.
	 * @return The response String from the AirStash if successful, otherwise
	 *         null
	 */
	public String enableAPMode(boolean enable) {

		HttpPost httppost = new HttpPost(getUrlBase() + "/settings.xml");

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("ap", enable ? "true" : "false"));
		UrlEncodedFormEntity entity;

		try {
			entity = new UrlEncodedFormEntity(nameValuePairs);
			httppost.setEntity(entity);

			Scanner sx = new Scanner(entity.getContent());
			String x = sx.useDelimiter("\\A").next();
			Log.d("Wearable", "DeviceConnection::enableAPMode() - Form data: " + x);
			sx.close();
		} catch (UnsupportedEncodingException e) {
			Log.e("Wearable",
					"DeviceConnection::enableAPMode() - Error encoding http form data: " + e);
			return null;
		} catch (IOException e) {
			Log.e("Wearable",
					"DeviceConnection::enableAPMode() - Error encoding http form data: " + e);
			return null;
		}

		HttpResponse resp = doHttpAction(httppost, false, false);

		String s = null;
		if ((resp != null) && (_lastStatusCode == WearableConstants.HTTP_OK)) {
			BasicResponseHandler h = new BasicResponseHandler();
			try {
				s = h.handleResponse(resp);
				if (s != null) {
					Log.d("Wearable",
							"DeviceConnection::enableAPMode() - Valid Response Data. ");
				}
			} catch (HttpResponseException e) {
				_lastStatusCode = e.getStatusCode();
				Log.e("Wearable",
						"DeviceConnection::enableAPMode() - Http Response exception - "
								+ e.toString());
			} catch (IOException e) {
				Log.e("Wearable",
						"DeviceConnection::enableAPMode() - IO exception - " + e.toString());
			}
		}
		return s;
	}

	/**
	 * Sends an HTTP request to get the network scan results
	 * 
	 * @return The response String from the AirStash if successful, otherwise
	 *         null
	 */
	public String getNetworkScanResults() {
		HttpResponse resp = doRequestInternal("/settings.xml?group=scan", false, false);
		String s = null;
		if ((resp != null) && (_lastStatusCode == WearableConstants.HTTP_OK)) {
			BasicResponseHandler h = new BasicResponseHandler();
			try {
				s = h.handleResponse(resp);
				if (s != null) {
					Log.d("Wearable",
							"DeviceConnection::getNetworkScanResults() - Valid Response Data. ");
				}
			} catch (HttpResponseException e) {
				_lastStatusCode = e.getStatusCode();
				Log
						.e("Wearable",
								"DeviceConnection::getNetworkScanResults() - Http Response exception - "
										+ e.toString());
			} catch (IOException e) {
				Log.e("Wearable",
						"DeviceConnection::getNetworkScanResults() - IO exception - " + e.toString());
			}
		}
		return s;
	}

	/**
	 * Sends an HTTP request to get the preferred networks list
	 * 
	 * @return The response String from the AirStash if successful, otherwise
	 *         null
	 */
	public String getPreferredNetworks() {
		HttpResponse resp = doRequestInternal("/settings.xml?group=saved", false, false);
		String s = null;
		if ((resp != null) && (_lastStatusCode == WearableConstants.HTTP_OK)) {
			BasicResponseHandler h = new BasicResponseHandler();
			try {
				s = h.handleResponse(resp);
				if (s != null) {
					Log.d("Wearable",
							"DeviceConnection::getPreferredNetworks() - Valid Response Data. ");
				}
			} catch (HttpResponseException e) {
				_lastStatusCode = e.getStatusCode();
				Log.e("Wearable",
						"DeviceConnection::getPreferredNetworks() - Http Response exception - "
								+ e.toString());
			} catch (IOException e) {
				Log.e("Wearable",
						"DeviceConnection::getPreferredNetworks() - IO exception - " + e.toString());
			}
		}
		return s;
	}

	/**
	 * Sends an HTTP request to start a network scan.
	 * 
	 * @return The response String from the AirStash if successful, otherwise
	 *         null
	 */
	public String startNetworkScan() {

		HttpPost httppost = new HttpPost(getUrlBase() + "/settings.xml");

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("group", "scan"));
		UrlEncodedFormEntity entity;

		try {
			entity = new UrlEncodedFormEntity(nameValuePairs);
			httppost.setEntity(entity);

			Scanner sx = new Scanner(entity.getContent());
			String x = sx.useDelimiter("\\A").next();
			Log.d("Wearable",
					"DeviceConnection::getNetworkScanResults() - Form data: " + x);
			sx.close();
		} catch (UnsupportedEncodingException e) {
			Log.e("Wearable",
					"DeviceConnection::getNetworkScanResults() - Error encoding http form data: "
							+ e);
			return null;
		} catch (IOException e) {
			Log.e("Wearable",
					"DeviceConnection::getNetworkScanResults() - Error encoding http form data: "
							+ e);
			return null;
		}

		HttpResponse resp = doHttpAction(httppost, false, false);

		String s = null;
		if ((resp != null) && (_lastStatusCode == WearableConstants.HTTP_OK)) {
			BasicResponseHandler h = new BasicResponseHandler();
			try {
				s = h.handleResponse(resp);
				if (s != null) {
					Log.d("Wearable",
							"DeviceConnection::getNetworkScanResults() - Valid Response Data. ");
				}
			} catch (HttpResponseException e) {
				_lastStatusCode = e.getStatusCode();
				Log
						.e("Wearable",
								"DeviceConnection::getNetworkScanResults() - Http Response exception - "
										+ e.toString());
			} catch (IOException e) {
				Log.e("Wearable",
						"DeviceConnection::getNetworkScanResults() - IO exception - " + e.toString());
			}
		}
		return s;
	}

	/**
	 * Sends an HTTP request to save a network to the preferred networks list
	 * 
	 * @return The response String from the AirStash if successful, otherwise
	 *         null
	 */
	public String savePreferredNetwork(String ssid, String password, String security) {

		HttpPost httppost = new HttpPost(getUrlBase() + "/settings.xml");

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
		nameValuePairs.add(new BasicNameValuePair("group", "saved"));
		nameValuePairs.add(new BasicNameValuePair("action", "save"));
		nameValuePairs.add(new BasicNameValuePair("ssid", ssid));
		nameValuePairs.add(new BasicNameValuePair("security", security));
		if (security.equalsIgnoreCase("none") == false)
			nameValuePairs.add(new BasicNameValuePair("password", password));

		UrlEncodedFormEntity entity;

		try {
			entity = new UrlEncodedFormEntity(nameValuePairs);
			httppost.setEntity(entity);

			Scanner sx = new Scanner(entity.getContent());
			String x = sx.useDelimiter("\\A").next();
			// Mask the network password before logging the form data
			Log.d("Wearable",
					"DeviceConnection::savePreferredNetwork() - Form data: "
							+ x.replaceAll("(^|&)password=[^&]*", "$1password=***"));
			sx.close();
		} catch (UnsupportedEncodingException e) {
			Log.e("Wearable",
					"DeviceConnection::savePreferredNetwork() - Error encoding http form data: "
							+ e);
			return null;
		} catch (IOException e) {
			Log.e("Wearable",
					"DeviceConnection::savePreferredNetwork() - Error encoding http form data: "
							+ e);
			return null;
		}

		HttpResponse resp = doHttpAction(httppost, false, false);

		String s = null;
		if ((resp != null) && (_lastStatusCode == WearableConstants.HTTP_OK)) {
			BasicResponseHandler h = new BasicResponseHandler();
			try {
				s = h.handleResponse(resp);
				if (s != null) {
					Log.d("Wearable",
							"DeviceConnection::savePreferredNetwork() - Valid Response Data. ");
				}
			} catch (HttpResponseException e) {
				_lastStatusCode = e.getStatusCode();
				Log
						.e("Wearable",
								"DeviceConnection::savePreferredNetwork() - Http Response exception - "
										+ e.toString());
			} catch (IOException e) {
				Log.e("Wearable",
						"DeviceConnection::savePreferredNetwork() - IO exception - " + e.toString());
			}
		}
		return s;
	}

	/**
	 * Sends an HTTP request to connect to a network from the preferred
	 * networks list
	 * 
	 * @param ssid
	 *            The SSID of the network we wish to connect to.
	 * @return The response String from the AirStash if successful, otherwise
	 *         null
	 */
	public String connectPreferredNetwork(String ssid) {

		HttpPost httppost = new HttpPost(getUrlBase() + "/settings.xml");

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
		nameValuePairs.add(new BasicNameValuePair("group", "saved"));
		nameValuePairs.add(new BasicNameValuePair("action", "connect"));
		nameValuePairs.add(new BasicNameValuePair("ssid", ssid));
		UrlEncodedFormEntity entity;

		try {
			entity = new UrlEncodedFormEntity(nameValuePairs);
			httppost.setEntity(entity);

			Scanner sx = new Scanner(entity.getContent());
			String x = sx.useDelimiter("\\A").next();
			Log.d("Wearable",
					"DeviceConnection::connectPreferredNetwork() - Form data: " + x);
			sx.close();
		} catch (UnsupportedEncodingException e) {
			Log.e("Wearable",
					"DeviceConnection::connectPreferredNetwork() - Error encoding http form data: "
							+ e);
			return null;
		} catch (IOException e) {
			Log.e("Wearable",
					"DeviceConnection::connectPreferredNetwork() - Error encoding http form data: "
							+ e);
			return null;
		}

		HttpResponse resp = doHttpAction(httppost, false, false);

		String s = null;
		if ((resp != null) && (_lastStatusCode == WearableConstants.HTTP_OK)) {
			BasicResponseHandler h = new BasicResponseHandler();
			try {
				s = h.handleResponse(resp);
				if (s != null) {
					Log.d("Wearable",
							"DeviceConnection::connectPreferredNetwork() - Valid Response Data. ");
				}
			} catch (HttpResponseException e) {
				_lastStatusCode = e.getStatusCode();
				Log
						.e("Wearable",
								"DeviceConnection::connectPreferredNetwork() - Http Response exception - "
										+ e.toString());
			} catch (IOException e) {
				Log.e("Wearable",
						"DeviceConnection::connectPreferredNetwork() - IO exception - "
								+ e.toString());
			}
		}
		return s;
	}

	/**
	 * Sends an HTTP request to delete a network from the preferred networks
	 * list
	 * 
	 * @param ssid
	 *            The SSID of the network we wish to delete
	 * @return The response String from the AirStash if successful, otherwise
	 *         null
	 */
	public String deletePreferredNetwork(String ssid) {

		HttpPost httppost = new HttpPost(getUrlBase() + "/settings.xml");

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
		nameValuePairs.add(new BasicNameValuePair("group", "saved"));
		nameValuePairs.add(new BasicNameValuePair("action", "delete"));
		nameValuePairs.add(new BasicNameValuePair("ssid", ssid));
		UrlEncodedFormEntity entity;

		try {
			entity = new UrlEncodedFormEntity(nameValuePairs);
			httppost.setEntity(entity);

			Scanner sx = new Scanner(entity.getContent());
			String x = sx.useDelimiter("\\A").next();
			Log.d("Wearable",
					"DeviceConnection::deletePreferredNetwork() - Form data: " + x);
			sx.close();
		} catch (UnsupportedEncodingException e) {
			Log.e("Wearable",
					"DeviceConnection::deletePreferredNetwork() - Error encoding http form data: "
							+ e);
			return null;
		} catch (IOException e) {
			Log.e("Wearable",
					"DeviceConnection::deletePreferredNetwork() - Error encoding http form data: "
							+ e);
			return null;
		}

		HttpResponse resp = doHttpAction(httppost, false, false);

		String s = null;
		if ((resp != null) && (_lastStatusCode == WearableConstants.HTTP_OK)) {
			BasicResponseHandler h = new BasicResponseHandler();
			try {
				s = h.handleResponse(resp);
				if (s != null) {
					Log.d("Wearable",
							"DeviceConnection::deletePreferredNetwork() - Valid Response Data. ");
				}
			} catch (HttpResponseException e) {
				_lastStatusCode = e.getStatusCode();
				Log
						.e("Wearable",
								"DeviceConnection::deletePreferredNetwork() - Http Response exception - "
										+ e.toString());
			} catch (IOException e) {
				Log.e("Wearable",
						"DeviceConnection::deletePreferredNetwork() - IO exception - "
								+ e.toString());
			}
		}
		return s;
	}

	/**
	 * Sends an HTTP Propfind request to the device to get a list of files.
	 * 
	 * @param requestPath
	 *            Then path of the folder for which we wish to receive a file
	 *            list
	 * @return An XML string containing a list of all files in the directory
	 *         specified
	 */
	public String getFileList(String requestPath) {
		String urlBase = String.format(Locale.US, "http://%s:%d%s%s", getAddress(), getPort(), "/files", requestPath);

		urlBase = encodeUrl(urlBase);
		if (urlBase == null) {
			return null;
		}
		if (!urlBase.endsWith("/")) {
			urlBase += "/";
		}
		PropFindHttpRequest msg = new PropFindHttpRequest(URI.create(urlBase));
		try {
			msg.setEntity(new StringEntity(
					"<?xml version=\"1.0\" encoding=\"utf-8\" ?><D:propfind xmlns:D=\"DAV:\"><D:prop><D:displayname/><D:getcontentlength/><D:getcontenttype/><D:resourcetype/><D:getlastmodified/><D:creationdate/></D:prop></D:propfind>"));
		} catch (UnsupportedEncodingException e) {
			Log.d("Wearable",
					"DeviceConnection::doPropFind() - Error encoding PROPFIND request");
			return null;
		}

		HttpResponse resp = doHttpAction(msg, false, true);

		String s = null;
		if ((resp != null) && (_lastStatusCode == WearableConstants.HTTP_MULTI_STATUS)) {
			BasicResponseHandler h = new BasicResponseHandler();
			try {
				s = h.handleResponse(resp);
				if (s != null) {
					Log.d("Wearable",
							"DeviceConnection::doPropFind() - Valid Response Data. ");
				}
			} catch (HttpResponseException e) {
				_lastStatusCode = e.getStatusCode();
				Log.e("Wearable",
						"DeviceConnection::doPropFind() - Http Response exception - "
								+ e.toString());
			} catch (IOException e) {
				Log.e("Wearable",
						"DeviceConnection::doPropFind() - IO exception - " + e.toString());
			}
		}

		return s;
	}

	/**
	 * Sends an HTTP POST request to the device to save settings to the device.
	 * 
	 * @param settings
	 *            The settings to save, with String or byte[] values.
	 * @return Success or failure
	 */
	public boolean putSettings(Map<String, Object> settings) {
		HttpPost httppost = new HttpPost(getUrlBase() + "/settings.xml");

		Set<String> keys = settings.keySet();
		int size = keys.size();
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(size);
		Iterator<String> it = keys.iterator();
		String key = null;
		Object value = null;

		UrlEncodedFormEntity entity;
		while (it.hasNext()) {
			key = it.next();
			value = settings.get(key);
			if (value instanceof String) {
				nameValuePairs.add(new BasicNameValuePair(key, (String) value));
			} else if (value instanceof byte[]) {
				try {
					nameValuePairs.add(new BasicNameValuePair(key, new String((byte[])value, "ISO-8859-1")));
				} catch (UnsupportedEncodingException e) {
					Log.e("Wearable", "DeviceConnection::putSettings() - Error encoding http form data: " + e);
				}

			}
		}

		try {
			entity = new UrlEncodedFormEntity(nameValuePairs);
			httppost.setEntity(entity);

			Scanner sx = new Scanner(entity.getContent());
			String x = sx.useDelimiter("\\A").next();
			Log.d("Wearable", "DeviceConnection::putSettings() - Form data: " + x);
			sx.close();
		} catch (UnsupportedEncodingException e) {
			Log.e("Wearable",
					"DeviceConnection::putSettings() - Error encoding http form data: " + e);
			return false;
		} catch (IOException e) {
			Log.e("Wearable",
					"DeviceConnection::putSettings() - Error encoding http form data: " + e);
			return false;
		} catch (NoSuchElementException e) {
			Log.e("Wearable",
					"DeviceConnection::putSettings() - Error encoding http form data: " + e);
			return false;
		} catch (Exception e) {
			Log.e("Wearable",
					"DeviceConnection::putSettings() - Error encoding http form data: " + e);
			return false;
		}

		HttpResponse resp = doHttpAction(httppost, true, false);

		if ((resp != null) && (_lastStatusCode == WearableConstants.HTTP_OK)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Sends an HTTP PUT request to the device to upload a stream of data. The
	 * data is sent as an HTTP byte stream, not as an array of bytes.
	 * 
	 * @param data
	 *            InputStream containing data to be uploaded to the device.
	 * @param targetName
	 *            the path on the device where the data is to be stored.
	 * @param progress
	 *            The progress dialog used to display any error message to the
	 *            user.
	 * @param bytesTotal
	 *            the number of bytes in the InputStream
	 * @return true if the upload was successful.
	 */
	public boolean putStream(InputStream data, String targetName, IProgressUpdate progress,
			long bytesTotal) {
		String url = encodeUrl(getUrlBase() + targetName);
		HttpPut httpput = new HttpPut(url);

		RepeatableInputStreamRequestEntity entity = new RepeatableInputStreamRequestEntity(
				new ProgressInputStream(data, bytesTotal, 0, progress), bytesTotal);

		httpput.setEntity(entity);

		Log.d("Wearable", "AirStashConstants::putStream() - Sending " + bytesTotal
				+ " bytes to the AirStash.");
		HttpResponse resp = doHttpAction(httpput, false, true);

		if (resp != null && _lastStatusCode == WearableConstants.HTTP_DISK_FULL) {
			if (progress != null && !progress.isCancelled()) {
				progress.diskFull();
			}
			return false;
		} else if ((resp != null)
				&& ((_lastStatusCode == WearableConstants.HTTP_NO_CONTENT) || (_lastStatusCode == WearableConstants.HTTP_CREATED))) {
			if (progress != null && progress.isCancelled()) {
				return false;
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Sends an HTTP DELETE request to delete a file or directory.
	 * 
	 * @param fileName
	 *            The name of the file or directory which is to be deleted.
	 * @param isDirectory
	 *            true if fileName is a directory.
	 * @param isDeviceFile
	 *            true if fileName is a path relative to the device base URL.
	 * @return true if the delete was successful.
	 */
	public boolean delete(String fileName, boolean isDirectory, boolean isDeviceFile) {
		String url;
		if (isDeviceFile) {
			url = encodeUrl(getUrlBase() + fileName);
		} else {
			url = encodeUrl(fileName);
		}
		if (isDirectory && url.endsWith("/")) {
			url = url.substring(0, url.length() - 1);
		}
		HttpDeleteRequest del = new HttpDeleteRequest(url);

		try {
			del.setEntity(new StringEntity(""));
		} catch (UnsupportedEncodingException e1) {
			return false;
		}

		HttpResponse resp = doHttpAction(del, false, false);

		if ((resp != null) && ((_lastStatusCode == WearableConstants.HTTP_OK) ||
				(_lastStatusCode == WearableConstants.HTTP_ACCEPTED) || (_lastStatusCode == WearableConstants.HTTP_NO_CONTENT))) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Sends an HTTP MOVE request to move a file or folder to a new location
	 * 
	 * @param origPath
	 *            The current URL of the file or folder.
	 * @param isFolder
	 *            true if the item being moved is a folder.
	 * @param newPath
	 *            The destination URL.
	 * @return true if the move was successful.
	 */
	public boolean move(String origPath, boolean isFolder, String newPath) {
		String url = encodeUrl(origPath);
		String destUrl = encodeUrl(newPath);

		if(isFolder){
			if(!url.endsWith("/")){
				url += "/";
			}
			if(!destUrl.endsWith("/")){
				destUrl += "/";
			}
		}
		
		MoveHttpRequest move = new MoveHttpRequest(url, destUrl);
		HttpResponse resp = doHttpAction(move, false, false);
		if ((resp != null) && ((_lastStatusCode == WearableConstants.HTTP_OK) || (_lastStatusCode == WearableConstants.HTTP_CREATED))) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Encodes the URL to make sure any '#' characters, invalid URL
	 * characters in filenames, etc are handled properly.
	 * 
	 * @param urlStr
	 *            The URL to be encoded
	 * @return A properly encoded URL
	 */
	private String encodeUrl(String urlStr) {
		String workingUrlStr = null;
		URL url = null;
		try {
			url = new URL(urlStr.replace("#", "%23"));
			URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
			workingUrlStr = uri.toASCIIString().replace("%2523", "%23");
		} catch (MalformedURLException ex) {
			Log.e("Wearable", "DeviceConnection::encodeUrl() - Malformd URL: " + ex);
		} catch (NullPointerException ex) {
			// Fall back to encoding the path manually
			try {
				String path = URLEncoder.encode(url.getPath(), "UTF-8").replace("%2F", "/");
				workingUrlStr = String.format(Locale.US, "http://%s:%d%s", getAddress(), getPort(), path);
			} catch (UnsupportedEncodingException ex1) {
				Log.e("Wearable", "DeviceConnection::encodeUrl() - Encoding exception: " + ex1);
			} catch (NullPointerException ex1) {
				Log.e("Wearable", "DeviceConnection::encodeUrl() - Encoding exception (null pointer): " + ex1);
			}
		} catch (URISyntaxException ex) {
			// Fall back to encoding the path manually
			try {
				String path = URLEncoder.encode(url.getPath(), "UTF-8").replace("%2F", "/");
				workingUrlStr = String.format(Locale.US, "http://%s:%d%s", getAddress(), getPort(), path);
			} catch (UnsupportedEncodingException ex1) {
				Log.e("Wearable", "DeviceConnection::encodeUrl() - Encoding exception: " + ex1);
			} catch (NullPointerException ex1) {
				Log.e("Wearable", "DeviceConnection::encodeUrl() - Encoding exception (null pointer): " + ex1);
			}
		}
		return workingUrlStr;
	}

	/**
	 * Creates a directory at the specified path on the device.
	 * 
	 * @param path
	 *            The path to the new directory
	 * @return true if the directory was successfully created.
	 */
	public boolean createDirectory(String path) {
		// /files/dir1/
		String urlBase = String.format(Locale.US, "http://%s:%d%s%s", getAddress(), getPort(), "/files", path);
		urlBase = encodeUrl(urlBase);
		if (!urlBase.endsWith("/")) {
			urlBase += "/";
		}

		MkColHttpRequest msg = new MkColHttpRequest(URI.create(urlBase));

		HttpResponse resp = doHttpAction(msg, false, false);

		if ((resp != null) && (_lastStatusCode == WearableConstants.HTTP_CREATED)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Downloads a file from the device.
	 * 
	 * @param filePath
	 *            The path where the file is to be located locally.
	 * @param requestPath
	 *            The path to the file on the device.
	 * @param cachePath
	 *            The path to the file in the cache (if any).
	 * @param lastModified
	 *            The last modified time (to determine if the cached file
	 *            should be in-validated).
	 * @param progress
	 *            The progress dialog of the file download progress
	 * @return true unless an error occurred while downloading
	 */
	public boolean downloadFile(String filePath, String requestPath, String cachePath, long lastModified,
			long fileSize, IProgressUpdate progress) {
		OutputStream output = null;
		InputStream in1 = null;
		try {

			CacheAndInputStream cacheAndStream = getInputStream(requestPath, cachePath, lastModified, fileSize);

			InputStream in = cacheAndStream.getStream();
			in1 = in;
			output = new FileOutputStream(filePath);

			byte[] data = new byte[16 * 1024];
			long total = 0;
			int count;

			if (cacheAndStream.hasCache()) {
				total = cacheAndStream.getCacheSize();
				InputStream cache = cacheAndStream.getCache();
				while ((count = cache.read(data)) != -1) {
					output.write(data, 0, count);
				}
				cache.close();
			}

			if (in != null) {
				while ((count = in1.read(data)) != -1) {
					output.write(data, 0, count);
					total += count;
					if (total / (16 * 1024) != (total - count) / (16 * 1024)) {
						if (progress.isCancelled()) {
							output.flush();
							output.close();
							if (in1 != null) {
								in1.close();
							}
							File fx = new File(filePath);
							cachePartialFileData(fx, requestPath, lastModified);
							fx.delete();
							return true;
						} else {
							progress.updateProgress(total);
						}
					}
				}
			}

			output.flush();
			output.close();
			if (in1 != null) {
				in1.close();
			}
			File fx = new File(filePath);
			cachePartialFileData(fx, requestPath, lastModified);

			return true;
		} catch (Exception e) {
			Log.e("Wearable",
					"DeviceConnection::downloadFile() - Error downloading file: " + e.getMessage());
			closeQuietly(output);
			closeQuietly(in1);
			return false;
		}
	}

	/**
	 * Downloads an image from the AirStash and converts it to a bitmap.
	 * 
	 * @param requestPath
	 *            The path for the image to be downloaded
	 * @param cachePath
	 *            The path used to access the file in the cache
	 * @param lastModified
	 *            Last modified time of the image used to validate the cache.
	 * @param progress
	 *            The progress dialog controlling the image download.
	 * @param isThumbnail
	 *            true if we're requesting a thumbnail image, false if we want
	 *            the full screen image
	 * @return The decoded bitmap, or null on failure
	 */
	public Bitmap downloadImage(String requestPath, String cachePath, long lastModified,
			long fileSize, IProgressUpdate progress, boolean isThumbnail) {
		int IMAGE_MAX_SIZE = Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1 ? 800000 : 1200000;
		Bitmap image = null;
		if ((progress != null) && (progress.isCancelled() == true)) {
			return image;
		} else {
			try {
				long totalBytesRead = 0;
				int bytesRead = 0;
				InputStream in = null;
				CacheAndInputStream cacheAndStream = getInputStream(requestPath, cachePath,
						lastModified, fileSize);
				byte[] data = new byte[32 * 1024];
				ByteArrayOutputStream bytes = null;
				JpegUtils utils = null;
				int headerSize = -1;
				boolean noExif = false;
				try {
					bytes = new ByteArrayOutputStream();
					in = cacheAndStream.getStream();
					if (cacheAndStream.hasCache()) {
						totalBytesRead = cacheAndStream.getCacheSize();
						InputStream cache = cacheAndStream.getCache();
						while ((bytesRead = cache.read(data)) != -1) {
							bytes.write(data, 0, bytesRead);
						}
						cache.close();
					}
					if (in == null) {
						// Fully cached: try the embedded EXIF thumbnail first
						if (isThumbnail) {
							byte[] rawBytes = cacheAndStream.getCacheAsBytes();
							utils = new JpegUtils(rawBytes);
							if (utils.isValid()) {
								image = utils.getThumbnail();
								if (image != null) {
									if (image.getWidth() != 148) {
											Float width = Float.valueOf(image.getWidth());
											Float height = Float.valueOf(image.getHeight());
											float ratio = width/height;
											int scaledHeight = 148;
											int scaledWidth = (int) (ratio * scaledHeight);
											Bitmap scaledImage = Bitmap.createScaledBitmap(image, scaledWidth,
													scaledHeight, false);
											image.recycle();
											image = scaledImage;
									}
									cachePartialFileData(cachePath, lastModified, cacheAndStream.getCache());
									return image;
								}
							}
						}
					} else {
						while ((bytesRead = in.read(data)) != -1) {
							bytes.write(data, 0, bytesRead);
							if ((isThumbnail && (bytes.size() > headerSize && utils == null))
									&& noExif == false) {
								byte[] rawBytes = bytes.toByteArray();
								if ((progress != null) && (progress.isCancelled() == true)) {
									return null;
								}
								utils = new JpegUtils(rawBytes);
								if (utils.isValid()) {
								    
								    noExif = true;
                                    image = utils.getThumbnail();
                                    if (image != null) {
                                        if (image.getWidth() != 148) {
                                                Float width = Float.valueOf(image.getWidth());
                                                Float height = Float.valueOf(image.getHeight());
                                                float ratio = width/height;
                                                int scaledHeight = 148;
                                                int scaledWidth = (int) (ratio * scaledHeight);
                                                Bitmap scaledImage = Bitmap.createScaledBitmap(image, scaledWidth,
                                                        scaledHeight, false);
                                                image.recycle();
                                                image = scaledImage;
                                        }
                                        cachePartialFileData(cachePath, lastModified, new ByteArrayInputStream(rawBytes));
                                        return image;
                                    }
								}else{
										if(utils.getHeaderSize() != -1){
											headerSize = utils.getHeaderSize();
											utils = null;
										}else{
											noExif = true;
										}
								}
							}
							if (progress != null) {
								if (progress.isCancelled()) {
									return null;
								} else {
									totalBytesRead += bytesRead;
									progress.updateProgress(totalBytesRead);
								}
							}
						}
					}
				} catch (Exception e) {
					Log
							.e(
									"Wearable",
									"DeviceConnection::downloadImage() - Error reading from stream --> "
											+ e);
				} finally {
					if (in != null) {
						in.close();
						in = null;
					}
				}
				byte[] imageData = null;
				if (cacheAndStream.hasStream()) {
					imageData = bytes.toByteArray();
				} else {
					imageData = cacheAndStream.getCacheAsBytes();
				}
				int length = imageData.length;
				int orientation = -1;
				if (utils != null) {
					orientation = utils.getOrientation();
				} else {
					orientation = new JpegUtils(imageData).getOrientation();
				}

				if (progress != null) {
					progress.updateProgress((int) ((double) totalBytesRead * 1.1));
				}

				//
				// Figure out how much we have to subsample to get
				// under the max bitmap size we want.
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(imageData, 0, length, options);
				int scale = 1;
				while ((options.outWidth
						* options.outHeight
						* (1 / Math.pow(scale, 2))) > IMAGE_MAX_SIZE) {
					scale *= 2;
				}
				Log.d("Wearable", "DeviceConnection::downloadImage() - Scale = " + scale
						+ ", orig-width: " + options.outWidth + ", orig-height: " + options.outHeight);

				if (progress != null) {
					progress.updateProgress((int) ((double) totalBytesRead * 1.2));
				}
				//
				// See if we need to resample.
				if (scale > 1) {
					BitmapFactory.Options options2 = new BitmapFactory.Options();
					options2.inSampleSize = scale;
					options2.inPurgeable = true;
					image = BitmapFactory.decodeByteArray(imageData, 0, length, options2);
					if (image == null) {
						// The cached bytes may be corrupt, retry without them
						if (cacheAndStream.hasCache()) {
							Log
									.d("Wearable",
											"DeviceConnection::downloadImage() - Error downloading image with cache...trying without cache.");
							BlobCache.getInstance().clearBlob(cachePath + "?q=" + lastModified);
							return downloadImage(requestPath, cachePath, lastModified, fileSize,
									progress, isThumbnail);
						}
						return null;
					}
					int imageHeight = image.getHeight();
					int imageWidth = image.getWidth();

					// Scale so that width * height is about IMAGE_MAX_SIZE
					double adjY = Math.sqrt(IMAGE_MAX_SIZE / ((double) imageWidth / imageHeight));
					double adjX = (adjY / imageHeight) * imageWidth;

					Bitmap scaledImage = Bitmap.createScaledBitmap(image, (int) adjX,
							(int) adjY, true);

					image.recycle();
					image = scaledImage;
				} else {
					BitmapFactory.Options options2 = new BitmapFactory.Options();
					options2.inPurgeable = true;
					image = BitmapFactory.decodeByteArray(imageData, 0, length, options2);
				}

				if (progress != null) {
					progress.updateProgress((int) ((double) totalBytesRead * 1.3));
				}

				if (isThumbnail && image != null) {
						Float width = Float.valueOf(image.getWidth());
						Float height = Float.valueOf(image.getHeight());
						float ratio = width/height;
						int scaledHeight = 148;
						int scaledWidth = (int) (ratio * scaledHeight);
						Bitmap scaledImage = Bitmap.createScaledBitmap(image, scaledWidth,
								scaledHeight, false);
						image.recycle();
						image = scaledImage;
				}

				if (image != null) {
					Log.d("Wearable", "DeviceConnection::downloadImage() - Bitmap size - width: "
									+ image.getWidth() + ", height: " + image.getHeight());

					if (progress != null) {
						progress.updateProgress((int) ((double) totalBytesRead * 1.4));
					}

					// Rotate the image if necessary
					if (orientation > 1) {
						Log.d("Wearable",
								"DeviceConnection::downloadImage() - Image orientation is "
										+ orientation);
						Matrix matrix = new Matrix();
						matrix.postRotate(orientation);
						if (matrix.isIdentity()) {
							return image;
						}
						Bitmap m = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image
								.getHeight(), matrix, true);
						image.recycle();
						image = m;
					}
					System.gc();
				} else if (cacheAndStream.hasCache()) {
					Log
							.d("Wearable",
									"DeviceConnection::downloadImage() - Error downloading image with cache...trying without cache.");
					BlobCache.getInstance().clearBlob(cachePath + "?q=" + lastModified);
					image = downloadImage(requestPath, cachePath, lastModified, fileSize,
							progress, isThumbnail);
				} else {
					image = null;
				}
			} catch (OutOfMemoryError e) {
				Log.e("Wearable",
						"DeviceConnection::downloadImage() - Error downloading image (Out of Memory): "
								+ e.getMessage());
				image = null;
			} catch (IOException e) {
				Log.e("Wearable",
						"DeviceConnection::downloadImage() - Error downloading image (IO Exception): "
								+ e.getMessage());
				image = null;
			} catch (Exception e) {
				Log.e("Wearable",
						"DeviceConnection::downloadImage() - Error downloading image (General Exception): "
								+ e.getMessage());
				image = null;
			}

			return image;
		}
	}

	/**
	 * Queries the device for audio metadata.
	 * 
	 * @param requestPath
	 *            The file path for the audio file (in the cache or on the
	 *            device).
	 * @param progress
	 *            The progress dialog for the metadata download.
	 * @param bmpSize
	 *            The maximum width (in pixels) for the artwork if found.
	 * @return An AudioMetadataTag containing the metadata found.
	 */
	public AudioMetadataTag downloadAudioMetadata(String requestPath, IProgressUpdate progress,
			int bmpSize) {
		AudioMetadataTag result = null;

		URL url;
		InputStream bis = null;
		try {
			String urlStr = encodeUrl(requestPath);
			url = new URL(urlStr);
			URLConnection uc = url.openConnection();
			if(_security.willNeedSecurity(false)){
				DeviceAuth auth = new DeviceAuth();
				uc = auth.tryAuth((HttpURLConnection)uc, _security.getUserName(), _security.getPassword());
			}
			bis = new BufferedInputStream(uc.getInputStream());

			byte[] data = new byte[32 * 1024];
			ByteArrayOutputStream bytes = null;
			int bytesRead = 0;
			int headerSize = -1;
			Bitmap image = null;
			UtilsBase metaDataUtils = null;
			boolean noMetadata = false;
			try {
				bytes = new ByteArrayOutputStream();
				while ((bytesRead = bis.read(data)) != -1) {
					bytes.write(data, 0, bytesRead);
					if ((bytes.size() > headerSize && metaDataUtils == null)
							&& noMetadata == false) {
						byte[] rawBytes = bytes.toByteArray();
						if ((progress != null) && (progress.isCancelled() == true)) {
							return null;
						}
						metaDataUtils = getCorrectAudioParser(rawBytes);
						if (metaDataUtils != null && metaDataUtils.isValid()) {

						    noMetadata = true;
							result = new AudioMetadataTag(requestPath, metaDataUtils.getTitle(),
									metaDataUtils.getArtist(), metaDataUtils.getAlbum(),
									metaDataUtils.getYear(), -1);
							image = metaDataUtils.getThumbnail();
							if (image != null) {
								if (image.getWidth() > bmpSize) {
									Float width = Float.valueOf(image.getWidth());
									Float height = Float.valueOf(image.getHeight());
									float ratio = width / height;
									int scaledWidth = bmpSize;
									int scaledHeight = (int) (scaledWidth / ratio);
									Bitmap scaledImage = Bitmap.createScaledBitmap(image,
											scaledWidth, scaledHeight, false);
									image.recycle();
									image = scaledImage;
								}
								result.setImage(image);
								PeakColorUtils analyzer = new PeakColorUtils(image, true);
								analyzer.analyze();
								result.setTextColor(analyzer.getPrimaryColor());
							}
							break;
						} else if (metaDataUtils != null
								&& metaDataUtils.getHeaderSize() != -1) {
							headerSize = metaDataUtils.getHeaderSize();
							metaDataUtils = null;
						}else{
						    noMetadata = true;
						}
					}
					if (progress != null) {
						if (progress.isCancelled()) {
							return null;
						}
					}
				}
			} finally {
				if (bis != null) {
					bis.close();
					bis = null;
				}
			}
		} catch (OutOfMemoryError e) {
			Log.e("Wearable",
					"DeviceConnection::downloadAudioMetadata() - Error downloading image for audio file (Out of Memory): "
							+ e.getMessage());
			result = null;
		}catch (DeviceAuth.AuthenticationException e) {
			Log.e("Wearable", 
					"DeviceConnection::downloadAudioMetadata() - Authentication error getting input stream!");
			result = null;
        } catch (IOException e) {
			Log.e("Wearable",
					"DeviceConnection::downloadAudioMetadata() - Error downloading image for audio file (IO Exception): "
							+ e.getMessage());
			result = null;
		} catch (Exception e) {
			Log.e("Wearable",
					"DeviceConnection::downloadAudioMetadata() - Error downloading image for audio file (General Exception): "
							+ e.getMessage());
			result = null;
		}

		return result;
	}

	/**
	 * Gets the correct metadata parser for the type of file.
	 * 
	 * @param byteArray
	 *            The bytes to analyze.
	 * @return The correct metadata parser for the type of file.
	 */
	private static UtilsBase getCorrectAudioParser(byte[] byteArray) {
		UtilsBase metaDataUtils;
		if (Mp3Utils.isValidMP3(byteArray)) {
			metaDataUtils = new Mp3Utils(byteArray);
		} else if (AACUtils.isValidAAC(byteArray)) {
			metaDataUtils = new AACUtils(byteArray);
		} else {
			metaDataUtils = null;
		}
		return metaDataUtils;
	}

	/**
	 * Gets an InputStream and CacheStream. The InputStream will be created
	 * using an HTTP byte stream. The CacheStream will be used to retrieve any
	 * bytes contained in the BlobCache. Depending on how much of the file is in
	 * the cache will depend on which parts of the InputStream and CacheStream
	 * are used. If file is already 100% cached the InputStream will be null.
	 * 
	 * @param filePath
	 *            The remote path of the file in question.
	 * @param cachePath
	 *            The path for the file in the cache.
	 * @param lastModified
	 *            The last modified time of the file in question.
	 * @param fileSize
	 *            The size of the complete file in bytes.
	 * @return A CacheStream and InputStream combination that can be used to
	 *         download a file.
	 * @throws IOException
	 *             if the connection to the device fails
	 */
	@SuppressLint("NewApi")
	private CacheAndInputStream getInputStream(String filePath, String cachePath,
			long lastModified, long fileSize) throws IOException {
		InputStream network = null;
		CacheAndInputStream cacheAndStream = null;
		Log.d("Wearable", "DeviceConnection::getInputStream() - Loading stream for "
				+ cachePath);

		URL url;

		try {
			long cacheSize = BlobCache.getInstance().getBlobSize(
					cachePath + "?q=" + lastModified);
			if (cacheSize == -1) {
				Log
						.d("Wearable",
								"DeviceConnection::getInputStream() - No cached bytes loading complete file.");

				url = new URL(encodeUrl(filePath));
				
				URLConnection uc = url.openConnection();
				
				if(_security.willNeedSecurity(false)){
					DeviceAuth auth = new DeviceAuth();
					uc = auth.tryAuth((HttpURLConnection)uc, _security.getUserName(), _security.getPassword());
				}
				
				network = new BufferedInputStream(uc.getInputStream());
				cacheAndStream = new CacheAndInputStream(network);

			} else {
				InputStream cacheStream = BlobCache.getInstance().getBlobAsStream(
						cachePath + "?q=" + lastModified);
				
				if(cacheStream == null){
					Log
					.d("Wearable",
							"DeviceConnection::getInputStream() - No cached bytes loading complete file.");

					url = new URL(encodeUrl(filePath));
					
					URLConnection uc = url.openConnection();
					
					if(_security.willNeedSecurity(false)){
						DeviceAuth auth = new DeviceAuth();
						uc = auth.tryAuth((HttpURLConnection)uc, _security.getUserName(), _security.getPassword());
					}
					
					network = new BufferedInputStream(uc.getInputStream());
					cacheAndStream = new CacheAndInputStream(network);
				}else if (cacheSize == fileSize) {
					Log.d("Wearable",
							"DeviceConnection::getInputStream() - File is 100% cached.");
					cacheAndStream = new CacheAndInputStream(cacheStream, cacheSize, null);
				} else {
					Log.d("Wearable",
							"DeviceConnection::getInputStream() - " + cacheSize
									+ " bytes are cached loading remaining file.");
					url = new URL(encodeUrl(filePath));
					URLConnection uc = url.openConnection();
					uc.addRequestProperty("Range", "bytes=" + cacheSize + "-");
					if(_security.willNeedSecurity(false)){
						DeviceAuth auth = new DeviceAuth();
						URLConnection authUc = auth.tryAuth((HttpURLConnection)uc, _security.getUserName(), _security.getPassword());
						if(authUc != uc){
							authUc.addRequestProperty("Range", "bytes=" + cacheSize + "-");
							uc = authUc;
						}
					}
					network = uc.getInputStream();

					if (network == null) {
						Log
								.e("Wearable",
										"DeviceConnection::getInputStream() - Error getting input stream!");
						cacheAndStream = null;
					} else {
						cacheAndStream = new CacheAndInputStream(cacheStream, cacheSize, network);
					}
				}
			}
		}catch (DeviceAuth.AuthenticationException e) {
			Log.e("Wearable", 
					"DeviceConnection::getInputStream() - Authentication error getting input stream!");
			cacheAndStream = null;
        }
		return cacheAndStream;
	}

	/**
	 * Puts a stream of data into the cache.
	 * 
	 * @param file
	 *            A file containing the data to be put in the cache.
	 * @param cachePath
	 *            The path for the file in the cache.
	 * @param lastModified
	 *            The last modified time of the file.
	 */
	private void cachePartialFileData(File file, String cachePath, long lastModified) {
		try {
			long longlength = file.length();
			int intlength = (int) longlength;
			if (intlength != longlength) {
				Log
						.e("Wearable",
								"DeviceConnection::cachePartialFileData() - Partial file is > 2GB will not be cached.");
			} else if (intlength > 104857600) {
				Log
						.e("Wearable",
								"DeviceConnection::cachePartialFileData() - Partial file is > 104857600 bytes and will not be cached.");
			} else {
				cachePartialFileData(cachePath, lastModified, new FileInputStream(file));
			}
		} catch (OutOfMemoryError e) {
			Log
					.e("Wearable",
							"DeviceConnection::cachePartialFileData() - Out Of Memory Error - Trying to cache partial file download");
		} catch (Exception e) {
			Log
					.e("Wearable",
							"DeviceConnection::cachePartialFileData() - Exception caching partial file download --> "
									+ e);
		}
	}

	/**
	 * Puts a stream of data into the cache.
	 * 
	 * @param cachePath
	 *            The path for the file in the cache.
	 * @param lastModified
	 *            The last modified time of the file.
	 * @param fis
	 *            The InputStream to put in the cache.
	 */
	private void cachePartialFileData(String cachePath, long lastModified, InputStream fis) {
		if (fis != null) {
			BlobCache.getInstance().setBlob(
					cachePath + "?q=" + lastModified, fis);
		}
	}

	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// ignore
			}
		}
	}

}
