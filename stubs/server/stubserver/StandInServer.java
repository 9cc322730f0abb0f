/*
 * Stand-in server (not the real one): it takes the place of the game's server (questions, their
 * pictures, the shared high-score table, the game statistics), the configuration server and the
 * banner servers, none of which can be had here. It runs on the JDK alone and answers by the
 * request's path, whatever host the request names, so the app keeps its own addresses and the
 * JVM's proxy setting (http.proxyHost, http.proxyPort) sends all of its HTTP here.
 *
 * By hand: java stubs/server/stubserver/StandInServer.java PORT [AlboBanners]
 * (AlboBanners is "true" or "false", false by default).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

public class StandInServer
{
	/** question, answer1..answer4, the right answer's number, picture path ("" for none) */
	private static final String[][] QUESTIONS = {
		{"מה נמצא ב&#39;נקודה הנמוכה בעולם&#39;?", "ים המלח", "הכנרת", "ים סוף &amp; אילת", "הירדן", "1", "/images/q1.png"},
		{"כמה רגליים יש לעכביש?", "שש", "ארבע", "שמונה", "עשר", "3", ""},
		{"מהי עיר הבירה של ישראל?", "תל אביב", "ירושלים", "חיפה", "אילת", "2", "/images/q3.png"},
		{"מה צבע השמיים ביום בהיר?", "ירוק", "אדום", "צהוב", "כחול", "4", "/images/q4.png"},
		{"כמה ימים יש בשבוע?", "שבעה", "חמישה", "שמונה", "עשרה", "1", ""},
	};

	private final HttpServer m_Server;
	private final boolean m_AlboBanners;
	private int m_NextQuestion = 0;
	/** the shared high-score table, highest first: {name, score} */
	private final List<String[]> m_Table = new ArrayList<String[]>();
	private final List<Integer> m_GameScores = new ArrayList<Integer>();

	private StandInServer(int port, boolean alboBanners) throws IOException
	{
		m_AlboBanners = alboBanners;
		// A live table always holds ten entries
		String[] names = {"דנה", "יוסי", "מיכל", "אבי", "נועה", "רון", "שירה", "עומר", "טל", "גיל"};
		for (int i = 0; i < names.length; i++)
			m_Table.add(new String[] {names[i], String.valueOf(2000 - 200 * i)});
		m_Server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		m_Server.createContext("/", this::handle);
		m_Server.start();
	}

	/** Starts the server on the port (0 for a free one). */
	public static StandInServer start(int port, boolean alboBanners) throws IOException
	{
		return new StandInServer(port, alboBanners);
	}

	public int port()
	{
		return m_Server.getAddress().getPort();
	}

	public void stop()
	{
		m_Server.stop(0);
	}

	public static void main(String[] args) throws IOException
	{
		StandInServer server = start(Integer.parseInt(args[0]), args.length > 1 && Boolean.parseBoolean(args[1]));
		System.out.println("Stand-in server on 127.0.0.1:" + server.port());
	}

	private synchronized void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		String host = exchange.getRequestHeaders().getFirst("Host");
		String file = path.substring(path.lastIndexOf('/') + 1);
		if (path.endsWith(".png"))
		{
			reply(exchange, "image/png", image(path));
			return;
		}
		String json;
		switch (file)
		{
			case "jsonapiq.aspx": json = question(); break;
			case "jsonApiScores.aspx": json = table(); break;
			case "jsonapis.aspx": json = addToTable(query.get("name"), query.get("score")); break;
			case "addscoreapi.aspx": json = recordGame(query.get("score")); break;
			case "getConfiguration.aspx": json = "{\"AlboBanners\": " + m_AlboBanners + "}"; break;
			case "getbanners.aspx": json = banners(host, path.contains("/api/"), query); break;
			default:
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
		}
		reply(exchange, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
	}

	private String question()
	{
		String[] q = QUESTIONS[m_NextQuestion++ % QUESTIONS.length];
		return "{\"question\": " + quote(q[0]) + ", \"answer1\": " + quote(q[1]) + ", \"answer2\": " + quote(q[2])
			+ ", \"answer3\": " + quote(q[3]) + ", \"answer4\": " + quote(q[4])
			+ ", \"corectAns\": " + quote(q[5]) + ", \"picture\": " + quote(q[6]) + "}";
	}

	private String table()
	{
		StringBuilder json = new StringBuilder("{\"TotalAmount\": " + m_Table.size());
		// The client reads the entries under the keys Uname2.. and Uscore2..
		for (int i = 0; i < Math.min(10, m_Table.size()); i++)
			json.append(", \"Uname" + (i + 2) + "\": " + quote(m_Table.get(i)[0]) + ", \"Uscore" + (i + 2) + "\": " + quote(m_Table.get(i)[1]));
		return json.append("}").toString();
	}

	private String addToTable(String name, String score)
	{
		int value = Integer.parseInt(score);
		int at = 0;
		while (at < m_Table.size() && Integer.parseInt(m_Table.get(at)[1]) >= value)
			at++;
		m_Table.add(at, new String[] {name, String.valueOf(value)});
		return "{\"res\": \"1\"}";
	}

	private String recordGame(String score)
	{
		int value = Integer.parseInt(score);
		m_GameScores.add(value);
		int lower = 0;
		for (int s : m_GameScores)
			if (s < value)
				lower++;
		return "{\"totalGames\": \"" + m_GameScores.size() + "\", \"yorPlace\": \"" + lower + "\"}";
	}

	private String banners(String host, boolean partner, Map<String, String> query)
	{
		String source = partner ? "Partner app " : "Our app ";
		String forWhom = partner ? "" : " for " + query.get("pkg") + " v" + query.get("ver");
		StringBuilder json = new StringBuilder("[");
		for (int i = 1; i <= 3; i++)
		{
			String name = (partner ? "partner" : "own") + i;
			json.append(i > 1 ? ", " : "").append("{\"image\": " + quote("http://" + host + "/banners/" + name + ".png")
				+ ", \"desc\": " + quote(source + i + forWhom) + ", \"clickURL\": " + quote("http://" + host + "/apps/" + name) + "}");
		}
		return json.append("]").toString();
	}

	/** A PNG of one solid rectangle, its colour taken from the path */
	private static byte[] image(String path) throws IOException
	{
		BufferedImage image = new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 200, 150);
		g.setColor(Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.7f, 0.8f));
		g.fillRect(20, 20, 160, 110);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static void reply(HttpExchange exchange, String type, byte[] body) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	private static Map<String, String> parseQuery(String rawQuery)
	{
		Map<String, String> query = new HashMap<String, String>();
		if (rawQuery != null)
			for (String pair : rawQuery.split("&"))
			{
				int eq = pair.indexOf('=');
				if (eq > 0)
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return query;
	}

	private static String quote(String text)
	{
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
