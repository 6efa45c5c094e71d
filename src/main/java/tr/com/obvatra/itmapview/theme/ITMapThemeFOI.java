/*
 * Gson-filled FOI record; ITMapTheme sets translateX/Y and ThemeView sets foiImage.
 */
package tr.com.obvatra.itmapview.theme;

public class ITMapThemeFOI {

	public int height;
	
	public int width;
	
	public double x;
	
	public double y;
	
	public String imgurl;
	
	public Object foiImage;
	
	public float translateX;
	
	public float translateY;
	
}
