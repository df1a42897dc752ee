/*
 * Declares static JNI entry points into the native imsdk library for starting, stopping,
 * versioning and moving byte ranges.
 */
package am.core.jni;

public class IMProtocol
{
	private final static String libraryName = "imsdk";
	
	static
	{
		// Runs once at class initialization, so the library is loaded before any native method can
		// be called.
		System.loadLibrary (libraryName);
	}
	
	public static native int InitIMSDK (String host, int port);
	
	public static native int Close ();
	
	public static native int GetSdkVersion ();
	
	public static native String GetEsg ();
	
	public static native int SendIMSDK (byte[] data, int offset, int length);
	
	public static native int RecvIMSDK (byte[] data, int offset, int length);
	
}
