package com.garlano.magmanager.util;

import android.content.Context;

import com.garlano.magmanager.model.Issue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Where an issue's files are kept in the app's own storage: issues/<id>/unzipped for the
 * document, issues/<id>/aux for the other files that belong to it.
 */
public class FileUtils {

	/**
	 * Null when the file can't be read.
	 */
	public static String readTextFile(File file) {
		try {
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static File getIssuePath(Issue issue, Context context) {
		return new File(new File(context.getFilesDir(), "issues"), String.valueOf(issue.getId()));
	}

	public static File getIssueUnzippedPath(Issue issue, Context context) {
		return new File(getIssuePath(issue, context), "unzipped");
	}

	public static File getIssueAuxDataPath(Issue issue, Context context) {
		return new File(getIssuePath(issue, context), "aux");
	}
}
