package au.com.daldarex.solar.android.util;

import au.com.daldarex.solar.android.BuildInfo;

import okhttp3.RequestBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import okio.Buffer;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.concurrent.TimeUnit;

public class PvOutputClient {

	/**
	 * The string used to separate lines.
	 */
	private static final String lineSeparator = System.getProperty( "line.separator" );

	/**
	 * A single static http client for all {@link PvoOutputApi} calls; its three timeouts are set to
	 * 15 seconds.
	 */
	private static final OkHttpClient httpClient = new OkHttpClient.Builder()
			.connectTimeout( 15, TimeUnit.SECONDS )
			.writeTimeout( 15, TimeUnit.SECONDS )
			.readTimeout( 15, TimeUnit.SECONDS )
			.build();

	/**
	 * Returns an http client with shared timeouts all set to 15 seconds.
	 *
	 * @return
	 * 		the http client
	 */
	public static OkHttpClient getHttpClient() {
		return httpClient;
	}

	public static Request buildPostRequest(
			String address, int port, String url,
			String pvoutput_system, String pvoutput_key, String displayName,
			RequestBody body, PvoOutputApi.RequestLog log ) {

		StringBuffer urlStr = new StringBuffer();
		urlStr.append( address.contains( "://" ) ? "" : "https://" ).append( address ).append( address.contains( ":" ) ? "" : ":" + port ).append( url );
		Request.Builder builder = new Request.Builder()
				.url( urlStr.toString() )
				.addHeader( "X-Pvoutput-SystemId", pvoutput_system )
				.addHeader( "X-Pvoutput-Apikey", pvoutput_key )
				.addHeader( "X-Rate-Limit", "1" )
				.post( body );
		if( displayName != null )
			builder.addHeader( "User-Agent", "PvMonitor/" + BuildInfo.getFullVersion() + " (SystemId:" + pvoutput_system + "; Inverter:" + displayName + ")" );
		else
			builder.addHeader( "User-Agent", "PvMonitor/" + BuildInfo.getFullVersion() );
		Request request = builder.build();

		logRequest( request, "getPVOutputPost", log );

		return request;
	}

	public static Request buildGetRequest(
			String address, int port, String url,
			String pvoutput_system, String pvoutput_key, String displayName, PvoOutputApi.RequestLog log ) {

		StringBuffer urlStr = new StringBuffer();
		urlStr.append( address.contains( "://" ) ? "" : "https://" ).append( address ).append( address.contains( ":" ) ? "" : ":" + port ).append( url );
		Request.Builder builder = new Request.Builder()
				.url( urlStr.toString() )
				.addHeader( "X-Pvoutput-SystemId", pvoutput_system )
				.addHeader( "X-Pvoutput-Apikey", pvoutput_key )
				.addHeader( "X-Rate-Limit", "1" )
				.get();
		if( displayName != null )
			builder.addHeader( "User-Agent", "PvMonitor/" + BuildInfo.getFullVersion() + " (SystemId:" + pvoutput_system + "; Inverter:" + displayName + ")" );
		else
			builder.addHeader( "User-Agent", "PvMonitor/" + BuildInfo.getFullVersion() );
		Request request = builder.build();

		logRequest( request, "getPVOutputGet", log );

		return request;
	}

	/**
	 * Helper method to log the request to the provided RequestLog
	 *
	 * @param request
	 * 		the request to log
	 * @param tag
	 * 		identification of the calling tag
	 * @param log
	 * 		the Logger to use to perform the logging.
	 */
	private static void logRequest( Request request, String tag, PvoOutputApi.RequestLog log ) {
		if( request.method().equals( "GET" ) )
			log.logInfo( tag, String.format(
					"GET  %s %n" +
							"%s", request.url(), redactedHeaders( request )
			) );
		else if( request.method().equals( "POST" ) )
			log.logInfo( tag, String.format(
					"POST  %s %n" +
							"%s" +
							"body: %s %n", request.url(), redactedHeaders( request ), readRequestBody( request )
			) );
		else if( request.method().equals( "PUT" ) )
			log.logInfo( tag, String.format(
					"PUT  %s %n" +
							"%s" +
							"body: %s %n", request.url(), redactedHeaders( request ), request.body().toString()
			) );
		else if( request.method().equals( "DELETE" ) )
			log.logInfo( tag, String.format(
					"DELETE  %s %n" +
							"%s", request.url(), redactedHeaders( request )
			) );
	}

	/**
	 * Returns the headers of the request as text, with the API key value masked.
	 */
	private static String redactedHeaders( Request request ) {
		return String.valueOf( request.headers() ).replaceAll( "(?im)^(X-Pvoutput-Apikey:).*$", "$1 ***" );
	}

	private static String readRequestBody( Request request ) {
		String result = "did not work";
		try {
			Request copy = request.newBuilder().build();
			Buffer buffer = new Buffer();
			copy.body().writeTo( buffer );
			result = URLDecoder.decode( buffer.readUtf8(), "UTF-8" );
		} catch( IOException e ) {
			// do nothing
		}
		return result;
	}
}
