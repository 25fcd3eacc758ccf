// Stand-in for the brinofen platform's engine: runs one atc component or expr function from the
// command line and prints what it returned and the message body (ETF).
//   Engine CLASS [METHOD] [NAME=VALUE ...] [ETF.NAME=VALUE ...]   a component, METHOD defaults to execute
//   Engine CLASS FUNCTION [WORD ...]                              an expr function, the words are its String[]
// CLASS may be given relative to com.brinofen.prt, e.g. atc.CompareDate or expr.HiPrtExpr.
// With no arguments it runs one call a line from standard input, in one process, until the input ends;
// a word in single quotes may hold spaces.
package standin;

import com.brinofen.hilib.HiATLParam;
import com.brinofen.message.HiContext;
import com.brinofen.message.HiMessageContext;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Engine {
	public static void main(String[] args) throws Exception {
		if (args.length > 0) {
			run(args);
			return;
		}
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			List<String> words = new ArrayList<String>();
			Matcher m = Pattern.compile("'([^']*)'|(\\S+)").matcher(line);
			while (m.find()) {
				words.add(m.group(1) != null ? m.group(1) : m.group(2));
			}
			if (!words.isEmpty()) {
				run(words.toArray(new String[0]));
			}
		}
	}

	private static void run(String[] args) throws Exception {
		HiMessageContext ctx = new HiMessageContext();
		Object ret = call(args, ctx);
		System.out.println("return: " + ret);
		System.out.println("ETF: " + ctx.getCurrentMsg().getETFBody());
	}

	/** Calls the component or function named by args within ctx, made this thread's current context. */
	public static Object call(String[] args, HiMessageContext ctx) throws Exception {
		Class<?> cls = Class.forName(args[0].startsWith("com.") ? args[0] : "com.brinofen.prt." + args[0]);
		int first = args.length > 1 && args[1].indexOf('=') < 0 ? 2 : 1;
		String name = first == 2 ? args[1] : "execute";
		String[] rest = Arrays.copyOfRange(args, first, args.length);
		HiContext.setCurrentContext(ctx);
		for (Method m : cls.getMethods()) {
			if (!m.getName().equals(name)) {
				continue;
			}
			Object target = Modifier.isStatic(m.getModifiers()) ? null : cls.newInstance();
			Class<?>[] types = m.getParameterTypes();
			if (types.length == 2 && types[0] == HiATLParam.class) {
				HiATLParam params = new HiATLParam();
				for (String arg : rest) {
					String[] kv = arg.split("=", 2);
					if (kv[0].startsWith("ETF.")) {
						ctx.getCurrentMsg().getETFBody().setChildValue(kv[0].substring(4), kv[1]);
					} else {
						params.put(kv[0], kv[1]);
					}
				}
				return m.invoke(target, params, ctx);
			}
			return types.length == 2 ? m.invoke(target, ctx, rest) : m.invoke(target, ctx);
		}
		throw new NoSuchMethodException(cls.getName() + "." + name);
	}
}
