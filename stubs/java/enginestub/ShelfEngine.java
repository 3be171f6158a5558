/*
 * Stand-in for the native book engine's shelf (cocos2d-x writable path of the reader's shelf),
 * reached through the JNI stand-in stubs/native/engine.c from
 * BookGradeData.nativeCocosWriteablePathForShelf.
 */
package enginestub;

import java.io.File;

import org.cocos2dx.lib.Cocos2dxActivity;

public class ShelfEngine {

	/**
	 * The reader's writable shelf folder in the app's own storage, one folder per book inside.
	 * Ends with a separator, as BookGradeData joins screenshot paths to it with none.
	 */
	public static String writeablePathForShelf() {
		File shelfFolder = new File(Cocos2dxActivity.getContext().getFilesDir(), "shelf");
		return shelfFolder.getAbsolutePath() + File.separator;
	}
}
