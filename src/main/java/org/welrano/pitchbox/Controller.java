/*
 * Operations that panels use to pause, resume and rebuild audio processing, choose its sources and
 * read the input level.
 */
package org.welrano.pitchbox;

import java.io.File;

public interface Controller {

	public void suspend();
	public void resume();

	public void rebuild();

	public void setAudioInActive(boolean isAudioInActive);
	public void setFile(File file);
	public File getFile();

	public float getRecordLevel();
}
