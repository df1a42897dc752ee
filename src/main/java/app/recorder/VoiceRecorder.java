/*
 * Records microphone audio as AMR-NB into a file named after the caller's base name plus ".ik", in
 * the imVoice folder under the storage root, and can read that file back as text. Each instance
 * holds at most one MediaRecorder: startRecording builds, prepares and starts it, and
 * stopRecording stops, releases and nulls it. The instance methods are synchronized, but fileName
 * is static, so the last startRecording on any instance decides which file the readers use.
 */
package app.recorder;

import am.open.chat.util.ImageStorage;

import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public final class VoiceRecorder {
	private static String folderName = "imVoice/";
	private static String fileName = "defaultName.ik";
	private MediaRecorder recorder;
	
	/**
	 * Reads the whole file with one read into an array sized by its length; a short read or any
	 * other error surfaces as the same generic exception.
	 */
	private synchronized String readRecordedFile() throws Exception {
		BufferedInputStream bufferedInputStream = null;
		File file = new File(ImageStorage.getRootDir() + folderName + fileName);
		if (!file.exists()) throw new Exception("err_unknown_getRecordedResource");
		try
		{
			bufferedInputStream = new BufferedInputStream(new FileInputStream(file));
			byte[] data = new byte[(int)file.length()];
			if (bufferedInputStream.read(data) != data.length)
			{
				throw new IOException("Entire file not read");
			}
				return new String(data,"ASCII");
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			throw new Exception("err_unknown_getRecordedResource");
		}
		finally
		{
			if (bufferedInputStream != null)
				try
				{
					bufferedInputStream.close();
				}
				catch (Exception exception)
				{
				}
		}
	}
	
	private synchronized void finishRecording() throws Exception 
	{
		stopRecording();
	}
	
	private static String getFilePath() {
		return (ImageStorage.getRootDir() + folderName + fileName);
	}
	
	public synchronized MediaRecorder getRecorder() {
		return recorder;
	}
	
	public synchronized void startRecording(String baseName) throws Exception {
		// Set before any check, so the name changes even when setup later fails.
		fileName = (baseName + ".ik");
		if (recorder == null) {
			try {
				recorder = new MediaRecorder();
				// MediaRecorder needs this order: source, then output format, then output file and
				// encoder, all before prepare.
				recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
				else recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
				if(!Environment.getExternalStorageDirectory().exists()) throw new Exception("err_no_store_device");
				File folder = new File(ImageStorage.getRootDir() + folderName);
				if(!folder.exists()) folder.mkdirs();
				File file = new File(ImageStorage.getRootDir() + folderName + fileName);
				// The file is created up front; the storage check runs only after the recorder
				// object exists, so a failure there releases it below.
				if(!file.exists()) file.createNewFile();
				recorder.setOutputFile(ImageStorage.getRootDir() + folderName + fileName);
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			}
			catch (Exception ex) {
				ex.printStackTrace();
				if (recorder != null) recorder.release();
				recorder = null;
			    throw new Exception("err_unknown_startRecorder");
			}
		}
		try {
			recorder.prepare();
		}
		catch (IOException ex) {
			ex.printStackTrace();
			// A failed prepare releases and nulls the recorder so the next call builds a new one.
			recorder.release();
			recorder = null;
			 throw new Exception("err_unknown_prepare");
		}
		recorder.start();
	}
	
	/**
	 * Does nothing when no recorder is active.
	 */
	public synchronized void stopRecording() throws Exception {
		if (recorder != null) {
			try {
				recorder.stop();
			}
			catch (Exception ex) {
				ex.printStackTrace();
				throw new Exception("err_unknown_stopRecording");
			}
			finally {
				// release follows stop, even a failed one, so the native recorder is freed; nulling
				// it lets the next startRecording build a fresh one.
				recorder.release();
				recorder = null;
			}
		}
	}
}
