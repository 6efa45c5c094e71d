/*
 * Gson target for a theme response: bounding box, FOI list and a whole-image flag.
 */
package tr.com.obvatra.itmapview.theme;

import java.util.ArrayList;

public class ITMapThemeDataModel {
	
	public ArrayList<Double> themeMBR;
	
	public ArrayList<ITMapThemeFOI> foiarray;
	
	public boolean isWholeImg;
	
}
