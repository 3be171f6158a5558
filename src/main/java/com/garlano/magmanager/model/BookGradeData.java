/*
 * Loads saved exercise grades for each book on the shelf from XML property-list files, giving one
 * BookGradeData per readable file with one BookExerciseData per exercise. getBookGrades runs a
 * fixed chain: it lists the per-book folders under the native shelf path, takes the first matching
 * grades file in each, and parses each file with dd-plist. A file that fails anywhere during
 * parsing is skipped, so the result can hold fewer books than folders.
 */
package com.garlano.magmanager.model;

import com.garlano.magmanager.util.FileUtils;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListFormatException;
import com.dd.plist.XMLPropertyListParser;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class BookGradeData {
	
	/**
	 * Inner class, so instances come from an outer object (shelfGradeData.new BookExerciseData());
	 * an exercise with no "grade" key keeps grade 0 and a null screenshotPath.
	 */
	public class BookExerciseData {
		public String chapter;
		public String exerciseNumber;
		public String typology;
		public float grade;
		public String screenshotPath;
	}
	
	public String bookName;
	public ArrayList<BookExerciseData> bookExercises;
	/**
	 * Sum of grades divided by the count of all exercises, graded or not: grades 8 and 6 across
	 * three exercises give 14 / 3 ≈ 4.67.
	 */
	public float averageGrade_cached;
	
	public BookGradeData() {
		this.bookExercises = new ArrayList<BookExerciseData>();
	}
	
	public static ArrayList<BookGradeData> getBookGrades() {
		String shelfWriteablePath = BookGradeData.nativeCocosWriteablePathForShelf();
		ArrayList<File> plistFilesToParse = private_getGradeFilesPaths(shelfWriteablePath);
		ArrayList<BookGradeData> convertedGradeData = private_convertPlistFilesToBookGradeData(plistFilesToParse, shelfWriteablePath);
		return convertedGradeData;
	}
	
	private static ArrayList<File> private_getGradeFilesPaths(String shelfWriteablePath) {
		File libraryDirectory_file = new File(shelfWriteablePath);
		File[] bookGuidsFiles = libraryDirectory_file.listFiles();
		
		// No books on shelf
		ArrayList<File> retrievedGradesData;
		// listFiles gives null when the path is not a listable directory; the converter turns that
		// null into an empty list.
		if (bookGuidsFiles == null)
			retrievedGradesData = null;
		else {
			retrievedGradesData = new ArrayList<File>();
			FilenameFilter gradesPlistFileFilter = BookGradeData.private_gradesFilenameFilter();
			
			int guidsFilesCount = bookGuidsFiles.length;
			for (int i=0; i < guidsFilesCount; i++) {
				File currentBookGuid = bookGuidsFiles[i];
				
				// Search for valid grade plist files
				File[] currentBookGuid_savedFiles = currentBookGuid.listFiles(gradesPlistFileFilter);
				// A plain file also returns null here and is skipped; when a folder has several
				// matches only the first is kept, and listFiles guarantees no order.
				if (currentBookGuid_savedFiles == null || currentBookGuid_savedFiles.length <= 0)
					continue;
				
				// Plist found
				retrievedGradesData.add(currentBookGuid_savedFiles[0]);
			}
		}
		
		return retrievedGradesData;
	}
	
	private static FilenameFilter private_gradesFilenameFilter() {
		int uniqueUserId = 0;
		// The id is fixed at 0, giving "user-0-grades.plist"; matching is by suffix, so longer
		// names ending in it are accepted too.
		final String gradesPlistFilename = String.format("user-%s-grades.plist", uniqueUserId);
		FilenameFilter filter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filenameToTest) {
				boolean isGradesFile = filenameToTest.endsWith(gradesPlistFilename);
				return isGradesFile;
			}
		};
		return filter;
	}
	
	private static ArrayList<BookGradeData> private_convertPlistFilesToBookGradeData(ArrayList<File> plistFiles, String shelfWriteablePath) {
		ArrayList<BookGradeData> allBookGradesData = new ArrayList<BookGradeData>();
		BookGradeData parsedData;
		
		// No shelf directory to read grades from
		if (plistFiles == null)
			return allBookGradesData;
		
		int plistFilesCount = plistFiles.size();
		for (int i=0; i < plistFilesCount; i++)
			try {
				// Errors from one file are swallowed so that the remaining files still load.
				parsedData = private_parsePlistFile(plistFiles.get(i), shelfWriteablePath);
				allBookGradesData.add(parsedData);
			} catch (Exception exception) {
			}
		
		return allBookGradesData;
	}
	
	private static BookGradeData private_parsePlistFile(File plistFile, String shelfWriteablePath)
			throws IOException, PropertyListFormatException, ParseException, ParserConfigurationException, SAXException {
		String plistContents_asString = private_getPlistContents(plistFile);
		
		// The root must be a dictionary with "name" and an "exercises" array of dictionaries, each
		// holding "chapter", "exerciseNumber" and "typology"; a missing or wrongly typed value
		// throws out of this method.
		NSDictionary bookPlistRoot = (NSDictionary) XMLPropertyListParser.parse(plistContents_asString.getBytes());
		
		BookGradeData shelfGradeData = new BookGradeData();
		shelfGradeData.bookName = bookPlistRoot.objectForKey("name").toString();
		
		NSArray exercisesArray_NS = (NSArray) bookPlistRoot.objectForKey("exercises");
		NSObject[] exercisesArray = exercisesArray_NS.getArray();
		
		int exercisesArrayCount = exercisesArray.length;
		for (int i=0; i < exercisesArrayCount; i++) {
			NSDictionary exerciseData = (NSDictionary) exercisesArray[i];
			BookExerciseData shelfExercise = shelfGradeData.new BookExerciseData();
			
			shelfExercise.chapter = exerciseData.objectForKey("chapter").toString();
			shelfExercise.exerciseNumber = exerciseData.objectForKey("exerciseNumber").toString();
			shelfExercise.typology = exerciseData.objectForKey("typology").toString();
			
			if (exerciseData.containsKey("grade")) {
				NSNumber gradeObject = (NSNumber) exerciseData.objectForKey("grade");
				shelfExercise.grade = gradeObject.floatValue();
				shelfGradeData.averageGrade_cached += shelfExercise.grade;
				
				String screenshotRelativePath = exerciseData.objectForKey("screenshot").toString();
				// Plain concatenation: no separator is inserted between the shelf path and the
				// stored relative path.
				shelfExercise.screenshotPath = shelfWriteablePath + screenshotRelativePath;
			}
			
			shelfGradeData.bookExercises.add(shelfExercise);
		}
		
		shelfGradeData.averageGrade_cached /= exercisesArrayCount;
		
		return shelfGradeData;
	}
	
	private static String private_getPlistContents(File plistFile) {
		String plistContents = FileUtils.readTextFile(plistFile);
		// Removes the first plist DOCTYPE declaration, written here ending in "/>", before
		// parsing; replaceFirst treats it as a regular expression, where each dot matches any
		// character.
		String dtdLiteral = "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\"/>";
		plistContents = plistContents.replaceFirst(dtdLiteral, "");
		return plistContents;
	}
	
	/**
	 * Declared native, so the path comes through JNI; it is used both as the directory to scan and
	 * as the prefix for screenshot paths.
	 */
	private native static String nativeCocosWriteablePathForShelf();
	
}
