// Stand-in for the product-search web page that SpreadSheetActivity.lookupBarcodeData reads: a small local HTTP
// server answering "/products?q=BARCODE" with a page of the product titles that products.txt lists for that barcode.
package productsearch;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class ProductSearch {

	/**
	 * Serves on the loopback address; port 0 takes a free one. The app reaches it through Java's proxy setting
	 * (http.proxyHost=127.0.0.1, http.proxyPort=the server's port), its own URL left as it is.
	 */
	public static HttpServer start(int port, final File data) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/products", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String query = exchange.getRequestURI().getRawQuery();
				String code = (query != null && query.startsWith("q=")) ? query.substring(2) : "";
				byte[] page = page(code, data).getBytes("UTF-8");
				exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
				exchange.sendResponseHeaders(200, page.length);
				OutputStream os = exchange.getResponseBody();
				os.write(page);
				os.close();
			}
		});
		server.start();
		return server;
	}

	/** The page for one barcode: a title line for each name that the data file (barcode TAB name) holds for it. */
	static String page(String code, File data) throws IOException {
		StringBuilder titles = new StringBuilder();
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(data), "UTF-8"));
		try {
			for (String line; (line = in.readLine()) != null; ) {
				int tab = line.indexOf('\t');
				if (tab > 0 && line.substring(0, tab).equals(code))
					titles.append("<a class=\"prod-title\" href=\"/products?q=").append(code).append("\">")
						.append(line.substring(tab + 1).trim()).append("</a>\n");
			}
		} finally {
			in.close();
		}
		if (titles.length() == 0)
			titles.append("Your search - <b>").append(code).append("</b> - did not match any products.\n");
		return "<html><head><title>Products</title></head><body>\n" + titles + "</body></html>\n";
	}

	/** Runs the stand-in: ProductSearch PORT [DATAFILE]. */
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		File data = new File(args.length > 1 ? args[1] : "stubs/productsearch/products.txt");
		HttpServer server = start(port, data);
		System.out.println("Product search stand-in on 127.0.0.1:" + server.getAddress().getPort()
			+ "; give the app -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + server.getAddress().getPort());
	}
}
