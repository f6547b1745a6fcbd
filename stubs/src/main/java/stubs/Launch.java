/*
 * Start helper, not part of the product: HBase 0.98 cannot parse the java.version of JDK 9 and
 * later, and JDK 17 ignores -Djava.version, so this sets it before any HBase class loads and then
 * runs the main class named by the first argument with the remaining arguments.
 */
package stubs;

import java.util.Arrays;

public class Launch {
	public static void main(String[] args) throws Exception {
		System.setProperty("java.version", "1.8.0_402");
		Class.forName(args[0]).getMethod("main", String[].class).invoke(null,
				(Object) Arrays.copyOfRange(args, 1, args.length));
	}
}
