/*
 * Groups one book's exercises by chapter and counts, for each chapter, how many have a screenshot
 * path against how many exist. convertBookDataToProgressData builds the list in the order chapters
 * first appear, and reuses the same object through the map whenever a chapter repeats.
 */
package com.garlano.magmanager.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ChapterProgressGradeData {
	
	public String chapterName;
	public int completedCount;
	public int totalCount;
	
	public List<String> screenshotsPaths;
	
	public ChapterProgressGradeData(String chapterName) {
		this.chapterName = chapterName;
		this.screenshotsPaths = new ArrayList<String>();
	}
	
	/**
	 * Returns a fraction from 0 to 1, not a percentage: 3 completed of 4 gives 0.75; zero
	 * completed returns 0 without dividing.
	 */
	public float getProgressPercentage() {
		return completedCount == 0 ?
				0 :
				((float) completedCount) / totalCount;
	}
	
	public static ArrayList<ChapterProgressGradeData> convertBookDataToProgressData(BookGradeData bookGradeData) {
		ArrayList<ChapterProgressGradeData> convertedProgressData = new ArrayList<ChapterProgressGradeData>();
		
		Set<String> allChaptersNames = new LinkedHashSet<String>();
		Map<String, ChapterProgressGradeData> allChaptersCounts = new HashMap<String, ChapterProgressGradeData>();
		
		ArrayList<BookGradeData.BookExerciseData> allExercises = bookGradeData.bookExercises;
		for (int i=0; i < allExercises.size(); i++) {
			BookGradeData.BookExerciseData eachExercise = allExercises.get(i);
			
			String chapterName = eachExercise.chapter;
			ChapterProgressGradeData progressData;
			if (!allChaptersCounts.containsKey(chapterName)) {
				progressData = new ChapterProgressGradeData(chapterName);
				allChaptersNames.add(chapterName);
				allChaptersCounts.put(chapterName, progressData);
				convertedProgressData.add(progressData);
			} else
				progressData = allChaptersCounts.get(chapterName);
			
			// An exercise counts as completed when it has a screenshot path, which BookGradeData
			// sets only for graded exercises.
			if (eachExercise.screenshotPath != null) {
				progressData.screenshotsPaths.add(eachExercise.screenshotPath);
				progressData.completedCount++;
			}
			progressData.totalCount++;
		}
		
		return convertedProgressData;
	}
	
}
