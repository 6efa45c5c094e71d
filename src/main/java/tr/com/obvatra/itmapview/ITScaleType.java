/*
 * ZOOM DIRECTIONS FOR ITMAP.SCALEMAP, EACH STEPPING THE ZOOM LEVEL BY ONE.
 */
package tr.com.obvatra.itmapview;

public enum ITScaleType {
	ZOOM_IN,
	ZOOM_OUT
}
