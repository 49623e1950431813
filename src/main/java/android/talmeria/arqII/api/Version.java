/*
 * Holds one constant naming the SDK build, for callers to report which release they use.
 */
package android.talmeria.arqII.api;

/*************************************************************
 * 使用时请开发者注意自己使用的SDK版本号
 * 
 **************************************************************/
public class Version {
	public static final String VERSION = "RXSDK_Android_v2.2.7_20151222_release";
}
