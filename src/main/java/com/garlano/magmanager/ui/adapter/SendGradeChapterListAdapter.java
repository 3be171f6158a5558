/*
 * Adapts chapter progress data into rows, each a checkbox labelled with the chapter name plus a
 * progress percentage, and remembers which chapters the user ticked. The ticks are kept in a
 * boolean array indexed by list position. The checkbox click listener writes to it, and callers
 * read it through isItemSelected.
 */
package com.garlano.magmanager.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.garlano.magmanager.library.R;
import com.garlano.magmanager.model.ChapterProgressGradeData;

import java.util.ArrayList;

public class SendGradeChapterListAdapter extends ArrayAdapter<ChapterProgressGradeData>{
    private boolean [] chaptersSelectedData;

    public SendGradeChapterListAdapter(Context context, ArrayList<ChapterProgressGradeData> chaptersData) {
        super(context, 0, chaptersData);
        
        // Every chapter starts unselected. The array length is fixed at the size of the list given
        // here, so valid positions run from 0 to that size minus one.
        chaptersSelectedData = new boolean [chaptersData.size()];
	}

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
	   
    	ChapterProgressGradeData chapterData = getItem(position);
    	
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.send_grades_chaptercell, parent, false);
        }
        
        CheckBox sendChapterCheckbox   = (CheckBox) convertView.findViewById(R.id.sendGradesCell_sendChapter);
        TextView  progressPercentage   = (TextView) convertView.findViewById(R.id.sendGradesCell_progress);
        
        // The position is stored on the checkbox so the listener writes to the slot of the row the
        // view currently shows.
        sendChapterCheckbox.setTag(position);
        // Restores the stored state on recycled rows; without this, a reused checkbox would keep
        // another chapter's tick.
        sendChapterCheckbox.setChecked(chaptersSelectedData[position]);
        sendChapterCheckbox.setText(chapterData.chapterName);
        
        sendChapterCheckbox.setOnClickListener(new View.OnClickListener () {
			@Override
			public void onClick(View sendChapterCheckboxView) {
				CheckBox sendBoxCheckboxView = (CheckBox)sendChapterCheckboxView;
				
				int position = (Integer)sendBoxCheckboxView.getTag();
				chaptersSelectedData[position] = sendBoxCheckboxView.isChecked();
			}
		});
        
        progressPercentage.setText(private_getProgressString (chapterData.getProgressPercentage()));
        
        return convertView;
    }
    
    public boolean isItemSelected (int itemIndex) {
    	return chaptersSelectedData [itemIndex];
    }
    
    private String private_getProgressString (float progressValue) {
		// For example, 0.5 becomes "50.00%", formatted in the default locale.
		return String.format("%.2f%%", progressValue * 100);
	}
}
