// Stand-in for the ad server (not the real service): a small HTTP server on 127.0.0.1 that serves a
// feed file gzip-compressed, takes uploads of statistics and answers "success", and serves images
// from a folder. It prints each request and keeps them for the tests.
// Run: java stubs/AdServer.java PORT FEED_FILE IMAGE_FOLDER
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public class AdServer
{
	/** One request as the server got it. */
	public static class Request
	{
		public final String path;
		public final Map<String, String> query;
		public final Map<String, String> form;

		Request(String path, Map<String, String> query, Map<String, String> form)
		{
			this.path = path;
			this.query = query;
			this.form = form;
		}

		@Override
		public String toString()
		{
			return path + " query=" + query + " form=" + form;
		}
	}

	public final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
	private final HttpServer server;
	private final File feed;
	private final File images;

	public AdServer(int port, File feed, File images) throws IOException
	{
		this.feed = feed;
		this.images = images;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
	}

	public void start()
	{
		server.start();
	}

	public void stop()
	{
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		boolean post = exchange.getRequestMethod().equals("POST");
		Request request = new Request(path, parse(exchange.getRequestURI().getRawQuery()),
				parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		System.out.println("ad server stand-in: " + exchange.getRequestMethod() + " " + request);
		requests.add(request);
		byte[] body = null;
		if(post && path.endsWith("/get_notify_pv.php"))
		{
			if(feed.isFile())
				body = gzip(Files.readAllBytes(feed.toPath()));
		}
		else if(post && path.endsWith("/getdailydata_stime.php"))
		{
			System.out.println("ad server stand-in: rst=" + request.form.get("rst") + " est=" + request.form.get("est"));
			body = "<respond>success</respond>".getBytes(StandardCharsets.UTF_8);
		}
		else
		{
			File file = new File(images, path.substring(path.lastIndexOf('/') + 1));
			if(file.isFile())
				body = Files.readAllBytes(file.toPath());
		}
		if(body == null)
		{
			exchange.sendResponseHeaders(404, -1);
		}
		else
		{
			exchange.sendResponseHeaders(200, body.length);
			try(OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		}
		exchange.close();
	}

	private static Map<String, String> parse(String encoded)
	{
		Map<String, String> fields = new LinkedHashMap<String, String>();
		if(encoded == null || encoded.isEmpty())
			return fields;
		for(String pair : encoded.split("&"))
		{
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return fields;
	}

	private static byte[] gzip(byte[] bytes) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try(GZIPOutputStream gzip = new GZIPOutputStream(out))
		{
			gzip.write(bytes);
		}
		return out.toByteArray();
	}

	public static void main(String[] args) throws IOException
	{
		int port = Integer.parseInt(args[0]);
		new AdServer(port, new File(args[1]), new File(args[2])).start();
		System.out.println("ad server stand-in on http://127.0.0.1:" + port + "/adsys/");
	}
}
