/*
 * Builds an issue's folders from the app's files directory and the issue's id, and readTextFile
 * loads a whole file as one string. The path methods only build File objects and create no
 * folders; for id 42 the document folder is issues/42/unzipped under the files directory.
 */
package com.garlano.magmanager.util;

import android.content.Context;

import com.garlano.magmanager.model.Issue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Where an issue's files are kept in the app's own storage: issues/<id>/unzipped for the
 * document, issues/<id>/aux for the other files that belong to it.
 */
public class FileUtils {

	/**
	 * Null when the file can't be read.
	 */
	public static String readTextFile(File file) {
		try (InputStream input = new FileInputStream(file)) {
			ByteArrayOutputStream contents = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Reads in 4 KB chunks until read returns -1 at the end of the file.
			for (int count; (count = input.read(buffer)) != -1; ) {
				contents.write(buffer, 0, count);
			}
			// Decodes the whole file at once as UTF-8; the try block closes the stream on both
			// paths.
			return contents.toString("UTF-8");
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
