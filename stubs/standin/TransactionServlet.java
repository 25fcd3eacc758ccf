// Stand-in for the brinofen platform's transaction servlet on the inner URLs (/P/..., /M/...): it
// answers with the inner URL and query it was reached by and the request attributes the filters
// set. As the platform's sign-in and task transactions do, a request with AC puts USR_INF
// {AC} into the session, and one with FORCE_URL puts CURTASK {FORCE_URL}.
package standin;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TransactionServlet extends HttpServlet {
	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		putInSession(request, "USR_INF", "AC");
		putInSession(request, "CURTASK", "FORCE_URL");
		response.setContentType("text/plain;charset=UTF-8");
		PrintWriter out = response.getWriter();
		out.println("inner URL: " + request.getRequestURI());
		out.println("query: " + request.getQueryString());
		List<String> names = Collections.list(request.getAttributeNames());
		Collections.sort(names);
		for (String name : names) {
			if (!name.startsWith("javax.") && !name.startsWith("org.")) {
				out.println(name + "=" + request.getAttribute(name));
			}
		}
	}

	private static void putInSession(HttpServletRequest request, String attribute, String field) {
		String value = request.getParameter(field);
		if (value != null) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put(field, value);
			request.getSession().setAttribute(attribute, map);
		}
	}
}
