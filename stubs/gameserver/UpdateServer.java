// Stand-in for the vendor's update server, not the real one: UpdateServer <port> <latest version>.
// checkUpdates reaches it through -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>.
package gameserver;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateServer
{
	public static void main(String[] args) throws Exception
	{
		Pattern path = Pattern.compile("/updates-(.*)\\.php");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange ->
		{
			Matcher m = path.matcher(exchange.getRequestURI().getPath());
			String v = m.matches() ? m.group(1) : null;
			byte[] body = (v == null ? "Unknown request" : v.equals(args[1]) ? "Version " + v + " is the latest." : "Version " + args[1] + " is out, you run " + v + ".").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(v == null ? 404 : 200, body.length);
			try(OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		server.start();
	}
}
