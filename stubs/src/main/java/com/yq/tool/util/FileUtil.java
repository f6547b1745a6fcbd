/*
 * Stand-in for the outside library com.yq.tool.util, which no registry serves: written from the
 * callers in this project, with only the members that they use.
 */
package com.yq.tool.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FileUtil {
	public static String readFile(String path) throws IOException {
		return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
	}
}
