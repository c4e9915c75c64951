package com.garmeren.dao;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.garmeren.ApplicationContext;
import com.garmeren.utils.CodeUtils;
import com.garmeren.utils.InternetException;
import com.garmeren.utils.ResponseResult;
import com.garmeren.utils.imageload.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.conn.SchemeRegistryFactory;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

/**
 * Every network call of the app. Web-service calls are HTTP GET of the service URL with the
 * parameters URL-encoded in the query, plus udid (this device) when it is known; the reply text
 * comes back with the cache key (the URL and parameters without udid) under which the DAOs keep
 * it in garmeren_history. Files go to the file host as a POST of the raw bytes and come back by
 * plain GET. With the system property garmeren.server set, every request goes to that
 * scheme://host[:port] instead of the one in its URL, with path and query kept.
 */
public class HttpClientManager {
	/**
	 * Set by MainActivity. Null means the state of the network is unknown, and calls go ahead.
	 */
	public static ConnectivityManager connectivityManager;

	private static final String FILE_HOST = "http://files.photo-host.example/";
	private static final String ENCODING = "UTF-8";

	private static final List<HttpClientEntity> clients = new ArrayList<HttpClientEntity>();
	private static ThreadSafeClientConnManager connManager;
	private static HttpParams params;

	/**
	 * Sends the call and returns the reply; getUrl() is parseUrl(url, paras), the cache key. The
	 * response is null when the reply has no body. Throws when there is no network, the request
	 * fails or the server does not answer 2xx; the exception carries the same cache key.
	 */
	public static ResponseResult get(String url, List<NameValuePair> paras) throws InternetException {
		String key = parseUrl(url, paras);
		List<NameValuePair> sent = new ArrayList<NameValuePair>();
		if (paras != null) {
			sent.addAll(paras);
		}
		String udid = CommonDao.getInstance().getDevice_id();
		if (udid != null) {
			sent.add(new BasicNameValuePair("udid", udid));
		}
		return request(parseUrl(url, sent), key);
	}

	/**
	 * The url is sent as it is, already carrying its query (a cache key made by parseUrl), with
	 * udid added.
	 */
	public static ResponseResult get(String url) throws InternetException {
		String udid = CommonDao.getInstance().getDevice_id();
		String sent = url;
		if (udid != null) {
			sent = url + (url.indexOf('?') < 0 ? "?" : "&")
					+ URLEncodedUtils.format(Collections.singletonList(new BasicNameValuePair("udid", udid)), ENCODING);
		}
		return request(sent, url);
	}

	/**
	 * For an outside service (the geocoder): the url is sent exactly as given, without udid.
	 */
	public static ResponseResult getWithNoEncode(String url) throws InternetException {
		return request(url, url);
	}

	/**
	 * The cache key of a call: url?name=value&... with the values URL-encoded. Parameters with a
	 * null value are left out, here and on the wire.
	 */
	public static String parseUrl(String url, List<NameValuePair> paras) {
		List<NameValuePair> present = new ArrayList<NameValuePair>();
		if (paras != null) {
			for (NameValuePair pair : paras) {
				if (pair.getValue() != null) {
					present.add(pair);
				}
			}
		}
		if (present.isEmpty()) {
			return url;
		}
		return url + "?" + URLEncodedUtils.format(present, ENCODING);
	}

	/**
	 * The cache key of a list call without its lastdatetime, so a full and an incremental reply
	 * of the same list share one key.
	 */
	public static String parseUrlId(String url, List<NameValuePair> paras) {
		List<NameValuePair> rest = new ArrayList<NameValuePair>();
		for (NameValuePair pair : paras) {
			if (!"lastdatetime".equals(pair.getName())) {
				rest.add(pair);
			}
		}
		return parseUrl(url, rest);
	}

	/**
	 * Uploads the file at localPath as dir + eventId + "/" + fileName on the file host (dir is
	 * "photo/" or "file/"). True when the server took it.
	 */
	public static boolean uploadFile(Integer eventId, String fileName, String localPath, String dir) {
		if (!isConnected()) {
			return false;
		}
		HttpPost post = new HttpPost(route(FILE_HOST + dir + eventId + "/" + fileName));
		post.setEntity(new FileEntity(new File(localPath), ContentType.APPLICATION_OCTET_STREAM));
		HttpClientEntity client = obtain();
		try {
			HttpResponse response = client.execute(post);
			EntityUtils.consume(response.getEntity());
			int status = response.getStatusLine().getStatusCode();
			return status >= 200 && status < 300;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			client.release();
		}
	}

	/**
	 * Uploads a recording kept under the cache folder: localPath is its file name there (or a
	 * full path), and the remote name is the file name.
	 */
	public static boolean uploadFile(Integer eventId, String localPath, String dir) {
		File file = new File(localPath);
		if (!file.exists()) {
			file = new File(FileManager.getInstance().getLocalCachePath(localPath));
		}
		return uploadFile(eventId, file.getName(), file.getPath(), dir);
	}

	/**
	 * Downloads to a new file in the cache folder with the given extension and returns its path,
	 * or null when the download failed.
	 */
	public static String downloadFile(String url, String ext) {
		HttpClientEntity client = obtain();
		try {
			HttpEntity entity = fetch(client, url);
			if (entity == null) {
				return null;
			}
			return FileManager.getInstance().saveFileFromInput(entity.getContent(), ext);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			client.release();
		}
	}

	/**
	 * Downloads to the given path and returns it, or null when the download failed.
	 */
	public static String downloadFile(String url, String path, boolean useName) {
		HttpClientEntity client = obtain();
		try {
			HttpEntity entity = fetch(client, url);
			if (entity == null) {
				return null;
			}
			return FileManager.getInstance().saveFileFromInput(entity.getContent(), path, useName);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			client.release();
		}
	}

	/**
	 * The image at url, or null when it cannot be fetched or decoded.
	 */
	public static Bitmap getHttpBitmap(String url) {
		HttpClientEntity client = obtain();
		try {
			HttpEntity entity = fetch(client, url);
			if (entity == null) {
				return null;
			}
			InputStream input = entity.getContent();
			try {
				return BitmapFactory.decodeStream(input);
			} finally {
				input.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			client.release();
		}
	}

	/**
	 * Copies the photo (from the image cache, else from the network) into the garmeren folder of
	 * the device's photo library and lets the media scanner know of it.
	 */
	public static void savePhotoToLibrary(String url) {
		Bitmap bitmap = null;
		File cached = ImageLoader.getCacheFile(url);
		if (cached.exists()) {
			bitmap = FileManager.getInstance().loadPhotoFromSD(cached.getPath());
		}
		if (bitmap == null) {
			bitmap = getHttpBitmap(url);
		}
		File dir = FileManager.getInstance().getSystemPhotoDir();
		if (bitmap == null || dir == null) {
			return;
		}
		String path = dir.getPath() + "/garmeren/" + CodeUtils.getEncodedMD5(url) + ".jpg";
		if (FileManager.getInstance().saveBitmapToSD(bitmap, path)) {
			MediaScannerConnection.scanFile(ApplicationContext.getInstance(), new String[] { path }, null, null);
		}
	}

	private static ResponseResult request(String url, String key) throws InternetException {
		if (!isConnected()) {
			throw new InternetException(key);
		}
		HttpClientEntity client = obtain();
		try {
			HttpEntity entity = fetch(client, url);
			ResponseResult result = new ResponseResult();
			result.setUrl(key);
			result.setResponse(entity != null ? EntityUtils.toString(entity, ENCODING) : null);
			result.setTime(System.currentTimeMillis());
			return result;
		} catch (IOException e) {
			e.printStackTrace();
			throw new InternetException(key);
		} finally {
			client.release();
		}
	}

	/**
	 * GETs the url and returns the reply body (null when there is none); a reply other than 2xx
	 * is an IOException.
	 */
	private static HttpEntity fetch(HttpClientEntity client, String url) throws IOException {
		HttpUriRequest get;
		try {
			get = new HttpGet(route(url));
		} catch (IllegalArgumentException e) {
			throw new IOException("Bad url: " + url, e);
		}
		if (get.getURI().getHost() == null) {
			throw new IOException("Bad url: " + url);
		}
		HttpResponse response = client.execute(get);
		int status = response.getStatusLine().getStatusCode();
		if (status < 200 || status >= 300) {
			EntityUtils.consume(response.getEntity());
			throw new IOException("HTTP " + status + " for " + url);
		}
		return response.getEntity();
	}

	private static boolean isConnected() {
		if (connectivityManager == null) {
			return true;
		}
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * The url with its scheme://host[:port] replaced by the garmeren.server setting, when set.
	 */
	private static String route(String url) {
		String server = System.getProperty("garmeren.server");
		if (server == null || server.length() == 0) {
			return url;
		}
		if (server.endsWith("/")) {
			server = server.substring(0, server.length() - 1);
		}
		int start = url.indexOf("://");
		if (start < 0) {
			return url;
		}
		int end = start + 3;
		while (end < url.length() && "/?#".indexOf(url.charAt(end)) < 0) {
			end++;
		}
		return server + url.substring(end);
	}

	/**
	 * A free client of the pool, marked busy; the caller releases it. The clients share one
	 * thread-safe connection manager.
	 */
	private static synchronized HttpClientEntity obtain() {
		for (HttpClientEntity client : clients) {
			if (!client.isBusy()) {
				client.setBusy();
				return client;
			}
		}
		if (connManager == null) {
			connManager = new ThreadSafeClientConnManager(SchemeRegistryFactory.createDefault());
			connManager.setMaxTotal(20);
			connManager.setDefaultMaxPerRoute(10);
			params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, 20000);
			HttpConnectionParams.setSoTimeout(params, 30000);
			HttpProtocolParams.setContentCharset(params, ENCODING);
		}
		HttpClientEntity client = new HttpClientEntity(connManager, params);
		client.setBusy();
		clients.add(client);
		return client;
	}
}
