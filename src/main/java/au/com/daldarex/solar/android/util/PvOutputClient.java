package au.com.daldarex.solar.android.util;

import au.com.daldarex.solar.android.BuildInfo;

import c.aa;
import c.w;
import c.z;

import d.c_2;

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
	private static final w httpClient = new w.a_2()
			.a( 15, TimeUnit.SECONDS )
			.c( 15, TimeUnit.SECONDS )
			.b( 15, TimeUnit.SECONDS )
			.a();

	/**
	 * Returns an http client with shared timeouts all set to 15 seconds.
	 *
	 * @return
	 * 		the http client
	 */
	public static w getHttpClient() {
		return httpClient;
	}

	public static z buildPostRequest(
			String address, int port, String url,
			String pvoutput_system, String pvoutput_key, String displayName,
			aa body, PvoOutputApi.RequestLog log ) {

		StringBuffer urlStr = new StringBuffer();
		urlStr.append( "http://" ).append( address ).append( ":" ).append( port ).append( url );
		z.a_2 builder = new z.a_2()
				.a( urlStr.toString() )
				.b( "X-Pvoutput-SystemId", pvoutput_system )
				.b( "X-Pvoutput-Apikey", pvoutput_key )
				.b( "X-Rate-Limit", "1" )
				.a( body );
		if( displayName != null )
			builder.b( "User-Agent", "PvMonitor/" + BuildInfo.getFullVersion() + " (SystemId:" + pvoutput_system + "; Inverter:" + displayName + ")" );
		else
			builder.b( "User-Agent", "PvMonitor/" + BuildInfo.getFullVersion() );
		z request = builder.b();

		logRequest( request, "getPVOutputPost", log );

		return request;
	}

	public static z buildGetRequest(
			String address, int port, String url,
			String pvoutput_system, String pvoutput_key, String displayName, PvoOutputApi.RequestLog log ) {

		StringBuffer urlStr = new StringBuffer();
		urlStr.append( "http://" ).append( address ).append( ":" ).append( port ).append( url );
		z.a_2 builder = new z.a_2()
				.a( urlStr.toString() )
				.b( "X-Pvoutput-SystemId", pvoutput_system )
				.b( "X-Pvoutput-Apikey", pvoutput_key )
				.b( "X-Rate-Limit", "1" )
				.a();
		if( displayName != null )
			builder.b( "User-Agent", "PvMonitor/" + BuildInfo.getFullVersion() + " (SystemId:" + pvoutput_system + "; Inverter:" + displayName + ")" );
		else
			builder.b( "User-Agent", "PvMonitor/" + BuildInfo.getFullVersion() );
		z request = builder.b();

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
	private static void logRequest( z request, String tag, PvoOutputApi.RequestLog log ) {
		if( request.b().equals( "GET" ) )
			log.logInfo( tag, String.format(
					"GET  %s %n" +
							"%s", request.a(), redactedHeaders( request )
			) );
		else if( request.b().equals( "POST" ) )
			log.logInfo( tag, String.format(
					"POST  %s %n" +
							"%s" +
							"body: %s %n", request.a(), redactedHeaders( request ), readRequestBody( request )
			) );
		else if( request.b().equals( "PUT" ) )
			log.logInfo( tag, String.format(
					"PUT  %s %n" +
							"%s" +
							"body: %s %n", request.a(), redactedHeaders( request ), request.d().toString()
			) );
		else if( request.b().equals( "DELETE" ) )
			log.logInfo( tag, String.format(
					"DELETE  %s %n" +
							"%s", request.a(), redactedHeaders( request )
			) );
	}

	/**
	 * Returns the headers of the request as text, with the API key value masked.
	 */
	private static String redactedHeaders( z request ) {
		return String.valueOf( request.c() ).replaceAll( "(?im)^(X-Pvoutput-Apikey:).*$", "$1 ***" );
	}

	private static String readRequestBody( z request ) {
		String result = "did not work";
		try {
			z copy = request.e().b();
			c_2 buffer = new c_2();
			copy.d().a( buffer );
			result = URLDecoder.decode( buffer.n(), "UTF-8" );
		} catch( IOException e ) {
			// do nothing
		}
		return result;
	}
}
