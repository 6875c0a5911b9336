/*
 * Computes MD5 digests as 32-character lowercase hex for local files, for input streams and for
 * remote files fetched over HTTP. Every path ends in calculateMD5(InputStream), which reads the
 * whole stream in 8 KB chunks and closes it. The remote variants build a header list and open the
 * connection through openHttpConnection, which throws on any non-200 status; the caller then turns
 * that failure into a null result. checkMD5 computes a file's digest and compares it with an
 * expected one, ignoring case.
 */
package com.dalnovan.cloud.gravity.core;

import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MD5 {
	private static final String TAG = "MD5";
	
	/**
	 * Returns false for an empty or null md5, a null file, or a digest that could not be computed.
	 * An IOException while reading still escapes as the RuntimeException thrown by
	 * calculateMD5(InputStream).
	 */
	public static boolean checkMD5(String md5, java.io.File updateFile) {
		boolean retval = false;
		if (TextUtils.isEmpty(md5) || updateFile == null) {
			Log.e(TAG, "MD5 string empty or updateFile null");
		} else {
			String calculatedDigest = calculateMD5(updateFile);

			if (calculatedDigest == null) {
				Log.e(TAG, "calculatedDigest null");
			} else {
				Log.v(TAG, "Calculated digest: " + calculatedDigest);
				Log.v(TAG, "Provided digest: " + md5);

				// Ignores case, so an expected hash written in upper-case hex still matches the
				// lowercase hex produced here.
				retval = calculatedDigest.equalsIgnoreCase(md5);
			}
		}
		return retval;
	}
	
	public static String calculateMD5(java.io.File updateFile) {
		String retval = null;
		InputStream is;
		try {
			is = new FileInputStream(updateFile);
			if (is != null) {
				retval = calculateMD5(is);				
			}
		} catch (FileNotFoundException e) {
			Log.e(TAG, "Exception while getting FileInputStream", e);
		}
		return retval;
	}

	public static String calculateMD5onOneDrive(String fileUrl) {
		String retval = null;
		ArrayList<Pair<String, String>> headers = new ArrayList<Pair<String, String>>();
		try {
			// Sends a plain GET with no headers; a malformed URL or any other exception gives
			// null.
			retval = calculateMD5(new URL(fileUrl), "GET", headers);
		} catch (Exception e) {
			Log.e(TAG, "Exception", e);
			e.printStackTrace();
		}
		
		return retval;
	}

	public static String calculateMD5onDropbox(String access_token, String fileId) {
		String retval = null;
		ArrayList<Pair<String, String>> headers = new ArrayList<Pair<String, String>>();
		// The token goes into Authorization exactly as passed, so the caller supplies the complete
		// header value.
		headers.add(new Pair<String, String>("Authorization", access_token));
		JSONObject jpath = new JSONObject();
		try {
			// JSONObject escapes quotes and backslashes in the id when it is serialised into the
			// Dropbox-API-Arg header.
			jpath.put("path", fileId);
		} catch (JSONException e1) {
			Log.e(TAG, "Error while building json object.", e1);
		}
		headers.add(new Pair<String, String>("Dropbox-API-Arg",  jpath.toString()));
		try {
			retval = calculateMD5(
					new URL("https://content.dropboxapi.com/2/files/download"), "GET", headers);
		} catch (Exception e) {
			Log.e(TAG, "Exception", e);
			e.printStackTrace();
		}

		return retval;
	}

	/**
	 * Catches every exception, including the RuntimeException for a non-200 status or a read
	 * error, and returns null instead.
	 */
	private static String calculateMD5(URL url, String httpMethod,
			ArrayList<Pair<String, String>> headers) {
		String retval = null;
		InputStream in;
		try {
			in = openHttpConnection(url, httpMethod, headers);

			if (in != null) {
				retval = calculateMD5(in);
				in.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "Error", e);
		}
		return retval;

	}

	private static InputStream openHttpConnection(URL url, String method,
			ArrayList<Pair<String, String>> headers) throws Exception {
		HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();

		int timeOutinMils = 4 * 60 * 60 * 1000; // value in 4 hr
		httpConn.setConnectTimeout(timeOutinMils);

		httpConn.setAllowUserInteraction(false);
		// Redirects are not followed, so a 3xx answer fails the status check below.
		httpConn.setInstanceFollowRedirects(false);
		httpConn.setRequestMethod(method);

		httpConn.setChunkedStreamingMode(0);

		// Request properties must be set before connect(); after it, HttpURLConnection rejects
		// them with IllegalStateException.
		for (Pair<String, String> header : headers) {
			httpConn.setRequestProperty(header.first, header.second);
		}
		httpConn.connect();
		// Any status other than 200, including 206 or a redirect, reads the error body into the
		// message and throws.
		if (httpConn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			String errMsg = streamToString(httpConn.getErrorStream());
			Log.i(TAG, "Server returned:" + errMsg);
			throw new RuntimeException(
					"Remote file query failed, server returned:" + errMsg);
		}

		return new BufferedInputStream(httpConn.getInputStream());
	}

	/**
	 * Joins the lines with no separator, so "a\nb" becomes "ab"; decoding uses the platform
	 * default charset.
	 */
	public static String streamToString(InputStream is) throws IOException {
		StringBuilder sb = new StringBuilder();
		String line;
		BufferedReader rd = new BufferedReader(new InputStreamReader(is));
		while ((line = rd.readLine()) != null) {
			sb.append(line);
		}
		return sb.toString();
	}
	
	public static String calculateMD5(InputStream stream)
			throws RuntimeException {
		MessageDigest digest = null;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, "Exception while getting digest", e);
			return null;
		}

		if (stream != null) {
			byte[] buffer = new byte[8192];
			int read = 0;
			try {
				// read returns -1 at end of stream, which ends the loop; each chunk is at most
				// 8192 bytes.
				while ((read = stream.read(buffer)) > 0) {
					digest.update(buffer, 0, read);
				}
				byte[] md5sum = digest.digest();
				
				// Signum 1 reads the 16 bytes as an unsigned number, so the hex has no minus sign.
				// toString drops leading zeros: a digest starting with byte 0x0f gives 31 hex
				// digits and one padding zero.
				BigInteger bigInt = new BigInteger(1, md5sum);
				String output = bigInt.toString(16);
				// make sure calculated md5hash is 32 chars long, prefix with 0
				// as required.
				String paddedOutput = String.format("%32s", output).replace(' ',
						'0');
				Log.i(TAG, "MD5hash:" + paddedOutput);
				return paddedOutput;
			} catch (IOException e) {
				throw new RuntimeException("Unable to process http request MD5", e);
			} finally {
				try {
					if (stream != null) {
						stream.close();
					}
				} catch (IOException e) {
					Log.e(TAG, "Exception on closing MD5 input stream", e);
				}
			}
		} else {
			// A null stream throws here, whereas a missing MD5 algorithm returns null above.
			throw new RuntimeException("Input Stream object supplied is null.");
		}

	}
}
