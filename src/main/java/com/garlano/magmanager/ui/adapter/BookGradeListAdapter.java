/*
 * Adapts a list of BookGradeData into rows that show a book's name, its cached average grade and a
 * button to email that book's grades. When the exercise table in the layout is visible, each row
 * also gets one table row per exercise. Rows are recycled by the list, so each getView call
 * rebinds every field, replaces the button listener and rebuilds the exercise table. The send
 * button passes the row's data to EnhancedStoreActivity, and it only acts when that activity is
 * the adapter's context.
 */
package com.garlano.magmanager.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TextView;

import com.garlano.magmanager.library.R;
import com.garlano.magmanager.model.BookGradeData;
import com.garlano.magmanager.model.BookGradeData.BookExerciseData;
import com.garlano.magmanager.ui.activities.EnhancedStoreActivity;

import java.util.ArrayList;

public class BookGradeListAdapter extends ArrayAdapter<BookGradeData>{

    public BookGradeListAdapter(Context context, ArrayList<BookGradeData> bookGrades) {
        // Resource id 0 is passed because getView inflates its own row layout instead of using the
        // adapter's default one.
        super(context, 0, bookGrades);
	}

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
	   
    	BookGradeData bookGrade = getItem(position);
    	
        // A recycled row is reused as it is; only a null convertView is inflated. For that reason
        // every field below must be set on each call.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.bookgrades_bookcell, parent, false);
        }
        
        TextView bookNameView     = (TextView)   convertView.findViewById(R.id.bookgradecell_book_name);
        TextView bookAverageView  = (TextView)   convertView.findViewById(R.id.bookgradecell_book_average);
        Button   sendMailButton   = (Button)     convertView.findViewById(R.id.bookgradecell_sendEmail);
        TableLayout bookExercisesListView = (TableLayout) convertView.findViewById(R.id.bookgradecell_exercisesList);
        
        bookNameView.setText(bookGrade.bookName);
        
        bookAverageView.setText(private_getAverageLabel(bookGrade.averageGrade_cached));
        
        sendMailButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View sendMailButton) {
				
				// The item is looked up at click time, using the position captured when the row
				// was last bound.
				BookGradeData bookGradeData = getItem(position);
				Context context = getContext();
				
				// In any other context the click is ignored.
				if (context instanceof EnhancedStoreActivity) {
					EnhancedStoreActivity storeActivity = (EnhancedStoreActivity) context;
					storeActivity.showSendGradesEmail(bookGradeData);
                }
			}
		});
        
        // Only a visible table is rebuilt. The old rows are removed first so that a recycled row
        // does not keep the previous book's exercises or add them again on each rebind.
        if (bookExercisesListView.getVisibility() == View.VISIBLE) {
	        bookExercisesListView.removeAllViews();
	        private_fillBookExercisesTable (bookGrade.bookExercises, bookExercisesListView);
        }
        
        return convertView;
    }
    
    private CharSequence private_getAverageLabel(float bookAverageGrade) {
    	
    	//Gets the string for book average grade format
    	String averageFormatter = this.getContext().getString(R.string.book_grades_label_average_grade);
    	
    	//Format the string with the float value
    	String averageGradeString = String.format(averageFormatter, bookAverageGrade);
    	
    	return averageGradeString;
    }
    
    private void private_fillBookExercisesTable (ArrayList <BookExerciseData> allBookExercises, TableLayout bookExercisesTable) {
    	
    	Context currentContext = this.getContext();
    	
    	// An empty exercise list leaves the table empty, and a null list throws here.
    	int bookExercisesCount = allBookExercises.size();
    	
		for (int i = 0; i < bookExercisesCount; i ++) {
			// A new cell is inflated for each exercise on every bind, with no parent passed, and
			// appended to the table in list order.
			View newExerciseView = LayoutInflater.from(currentContext).inflate(R.layout.bookgrades_exercisecell, null);
			
			TextView chapterView   = (TextView)   newExerciseView.findViewById(R.id.bookexercisecell_chapter);
	        TextView typologyView  = (TextView)   newExerciseView.findViewById(R.id.bookexercisecell_category);
	        TextView exerciseView  = (TextView)   newExerciseView.findViewById(R.id.bookexercisecell_exercise);
	        TextView gradeView     = (TextView)   newExerciseView.findViewById(R.id.bookexercisecell_grade);
	        
	        BookExerciseData bookExercise = allBookExercises.get(i);
	        
	        chapterView.setText(bookExercise.chapter);
	        typologyView.setText(bookExercise.typology);
	        exerciseView.setText(bookExercise.exerciseNumber);
	        gradeView.setText(private_getGradeString(bookExercise.grade));
	        
	        bookExercisesTable.addView(newExerciseView);
		}
    }

	private CharSequence private_getGradeString(float gradeValue) {
		// The grade is printed as a percentage that is already scaled, not multiplied by 100: 87.5
		// becomes "87.50%", using the decimal separator of the default locale.
		return String.format("%.2f%%", gradeValue);
	}
}
